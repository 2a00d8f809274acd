/*
 * Implements the render keyword of the script language. It loads a template from inline data, a
 * file template, a cached or file resource, or a compiled script, and runs it in a child context.
 * The output goes to the parent's output, a file, or an attribute of an item. Both constructors
 * turn keyword parameters into expressions that are evaluated later against each context, and
 * addChild collects the catch and finally child elements during parsing. execute wraps renderInto,
 * which resolves the template, builds the child context, runs the template, routes the buffered
 * output, then runs the catch handlers and the finally element. writeCode emits source text for an
 * equivalent RSBRenderKeyWord.Exec call, and pendingError is instance state that carries an error
 * past the finally element.
 */
package CaltaRia;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class TemplateRenderer implements Executable, ResponseHandler, Connectable {
   /**
    * Keyword spellings recognized for this element; TAG refers to the same table.
    */
   static final KeywordTable KEYWORDS = new KeywordTable("render", "rsb:render", "api:render", "arc:render");
   static final KeywordTable TAG = KEYWORDS;
   private String name = null;
   private ScriptNode node;
   private AttributeExpression template = null;
   private AttributeExpression templateData = null;
   private AttributeExpression input;
   private AttributeExpression output;
   private AttributeExpression target;
   /**
    * When set, output is written to a file at this path; this takes priority over target and
    * onError.
    */
   private AttributeExpression saveAs = null;
   /**
    * Set by addChild; at most one is allowed, and it runs after every render attempt.
    */
   FinallyElement finallyElement = null;
   /**
    * Exception handlers added by addChild, tried in order by handleError.
    */
   private Vector catchElements = new Vector();
   /**
    * Message recorded by addChild when a child other than catch or finally is added.
    */
   private String childError = null;
   /**
    * Error to rethrow after the finally element runs; it is cleared just before being thrown.
    */
   private FeedException pendingError = null;
   /**
    * Receives the query parameters that resolveTemplate takes from the template path; its contents
    * are copied into the child's _input item.
    */
   private ItemNode inputItem = new ItemNode("rsb:render input item");
   private String onError = null;
   private String workingDirectory = null;
   /**
    * When false, the template's base directory becomes the parent folder of the resolved template
    * path instead of the working directory.
    */
   private boolean runLocal = true;

   public TemplateRenderer(ScriptNode node) throws ScriptParseException {
      this.node = node;
      this.name = KEYWORDS.nameFor(this.node);
      this.workingDirectory = this.node.script.workingDirectory;
      this.catchElements = new Vector();
      Enumeration attributes = node.attributes.elements();

      while(attributes.hasMoreElements()) {
         XmlAttribute attribute = (XmlAttribute)attributes.nextElement();
         String key = attribute.getName();
         String value = attribute.getValue();
         // Keys are compared ignoring case, except runlocal, which is a case-sensitive prefix
         // match. templatedata is tested first, so only other keys starting with "template" (for
         // example "templatefile") set the template, and any unlisted key such as "foo" throws.
         if (key.equalsIgnoreCase("templatedata")) {
            this.templateData = new AttributeExpression(value, this.node);
         } else if (!key.equalsIgnoreCase("in") && !key.equalsIgnoreCase("input")) {
            if (!key.equalsIgnoreCase("out") && !key.equalsIgnoreCase("output")) {
               if (key.equalsIgnoreCase("to")) {
                  this.target = new AttributeExpression(value, this.node);
               } else if (key.equalsIgnoreCase("saveas")) {
                  this.saveAs = new AttributeExpression(value, this.node);
               } else if (key.startsWith("runlocal")) {
                  // Only "true" or "1" (any case) enable runLocal; any other value, such as "yes",
                  // disables it.
                  this.runLocal = value.toLowerCase().equals("true") || value.toLowerCase().equals("1");
               } else if (key.equalsIgnoreCase("onerror")) {
                  this.onError = value;
               } else {
                  if (!key.toLowerCase().startsWith("template")) {
                     throw new ScriptParseException(this.getName(), "Unknown keyword parameter " + key + ".", this.node);
                  }

                  this.template = new AttributeExpression(value, this.node);
               }
            } else {
               this.output = new AttributeExpression(value, this.node);
            }
         } else {
            this.input = new AttributeExpression(value, this.node);
         }
      }

      // At least one of template or templatedata is required; if both are given, resolveTemplate
      // uses templatedata.
      if (this.template == null && this.templateData == null) {
         throw new ScriptParseException(this.getName(), "The parameter template must be specified.", this.node);
      } else if (this.childError != null) {
         throw new ScriptParseException(this.getName(), this.childError, this.node);
      }
   }

   @Override
   public void execute(ScriptContext context) throws FeedException {
      // The location is set and the element entered before rendering; leave runs in the finally
      // block, so enter and leave stay paired even when rendering fails, and errors are reported
      // before being rethrown.
      context.setLocation(this.node.location);
      context.enter((Executable)this);

      try {
         renderInto(this, context);
      } catch (FeedException e) {
         context.reportError(this, e);
         throw e;
      } finally {
         context.leave((Executable)this);
      }

   }

   public static void renderInto(TemplateRenderer renderer, ScriptContext context) throws FeedException {
      ScriptContext parent = context;
      Object result = null;
      OutputStream stream = null;

      try {
         Template template = renderer.resolveTemplate(context);
         // Once the shared call stack holds more than 200 template names, rendering stops with a
         // circular-reference error. The check runs after the template is resolved but before its
         // name is pushed.
         if (context.scope.callStack.size() > 200) {
            throw new ScriptParseException(renderer.getName(), "Unable to render template because scripts circular references.", renderer.node);
         }

         ScriptContext child;
         // saveAs wins and streams to a file. With no target and onError not "clear", the child
         // writes straight into the parent's output. Otherwise output is buffered in memory, so
         // nothing reaches the parent when the template fails.
         if (renderer.saveAs != null) {
            // The save path is resolved against the working directory, and a FileNotFoundException
            // becomes a parse error.
            String path = StringUtil.resolvePathWithBase(context, renderer.workingDirectory, renderer.saveAs.evaluate(context));

            try {
               stream = new FileOutputStream(path);
            } catch (FileNotFoundException e) {
               throw new ScriptParseException(renderer.getName(), "Unable to render template because: " + e.getMessage() + ".", renderer.node);
            }

            child = context.createChild(renderer, null, stream);
         } else if (renderer.target == null && (renderer.onError == null || !Platform.sameText(renderer.onError, "clear"))) {
            child = context.createChild(renderer, null, parent.getOutput());
         } else {
            stream = new ByteArrayOutputStream();
            child = context.createChild(renderer, null, stream);
         }

         // The child shares the parent's scope and environment objects, so the call stack and
         // global names are common to both contexts.
         child.scope = parent.scope;
         child.environment = parent.environment;

         // Only global names the parent currently holds an item for are copied into the child.
         for(int i = 0; i < child.scope.globalNames.size(); ++i) {
            String itemName = (String)parent.scope.globalNames.get(i);
            if (parent.items.get(itemName) != null) {
               child.items.put(itemName, parent.items.get(itemName));
            }
         }

         // _input first receives the query parameters from the template path, then every attribute
         // of each item named in the input parameter; a missing item fails the render.
         ItemNode inputBag = child.getOrCreateItem("_input");
         inputBag.addAll(renderer.inputItem);
         if (renderer.input != null) {
            Vector names = StringUtil.splitTokens(Platform.normalize(renderer.input.evaluate(context)), null);

            for(int i = 0; i < names.size(); ++i) {
               ItemNode item = context.findItem((String)names.elementAt(i));
               if (item == null) {
                  throw new ScriptParseException(renderer.getName(), "Item " + (String)names.elementAt(i) + " used as an input item does not exist.", renderer.node);
               }

               inputBag.addAll(item);
            }
         }

         // Each named parent item is placed in the child under its own name, so the template
         // writes into the parent's item directly.
         if (renderer.output != null) {
            Vector names = StringUtil.splitTokens(Platform.normalize(renderer.output.evaluate(context)), null);

            for(int i = 0; i < names.size(); ++i) {
               ItemNode item = parent.getItem((String)names.elementAt(i));
               child.items.put(item.name, item);
            }
         }

         // The name is pushed just before running and popped in the finally block below, keeping
         // the stack depth matched to the nesting.
         context.scope.callStack.push(template.getName());

         try {
            // An EndOfData thrown by the run ends rendering quietly; the buffered copy below and
            // the catch handlers are skipped.
            template.run(child);
            // Only buffered output is handled here; empty output writes nothing. With no target
            // (the onError "clear" case), the bytes are copied to the parent's output.
            if (stream instanceof ByteArrayOutputStream) {
               byte[] content = ((ByteArrayOutputStream)stream).toByteArray();

               try {
                  if (content != null && content.length > 0) {
                     if (renderer.target == null) {
                        parent.getOutput().write(content);
                     } else {
                        String targetName = renderer.target.evaluate(context);
                        int dot = targetName.indexOf('.');

                        ItemNode item;
                        // A target such as "a.b" sets attribute b on item a. A name with no dot,
                        // or with the dot first as in ".x", is set whole on the default item.
                        if (dot > 0) {
                           item = context.getItem(targetName.substring(0, dot));
                           targetName = targetName.substring(dot + 1);
                        } else {
                           item = context.getDefaultItem();
                        }

                        item.set(targetName, Tokenizer.decodeText(content));
                     }
                  }
               } catch (Exception e) {
                  // Any failure while copying or storing the output is rethrown as a parse error
                  // carrying the described cause.
                  throw new ScriptParseException(renderer.getName(), ExceptionFormatter.describe(e), renderer.node);
               }
            }
         } catch (EndOfData e) {
         } catch (FeedException e) {
            // If a handler throws, its error is recorded first, but handled stays false, so the
            // original error then replaces it; the original error is pending whenever no handler
            // reports it handled.
            boolean handled = false;

            try {
               handled = renderer.handleError(e, context);
            } catch (FeedException handlerError) {
               renderer.pendingError = handlerError;
            }

            if (!handled) {
               renderer.pendingError = e;
            }
         } finally {
            // The name is popped before the finally element runs, so the finally element is not
            // counted in the depth check.
            context.scope.callStack.pop();

            try {
               renderer.runFinally(context);
            } finally {
               // This inner finally throws the pending error even when runFinally itself threw, so
               // the pending error replaces the finally element's exception.
               if (renderer.pendingError != null) {
                  FeedException error = renderer.pendingError;
                  renderer.pendingError = null;
                  throw error;
               }

            }
         }

      } finally {
         // Only file and buffer streams are closed; when the child wrote to the parent's output,
         // stream stays null and that output is left open. Close errors are ignored.
         if (stream != null) {
            try {
               stream.close();
            } catch (IOException e) {
            }
         }

      }
   }

   protected void runFinally(ScriptContext context) throws FeedException {
      // Does nothing when no finally child was added.
      if (this.finallyElement != null) {
         this.finallyElement.render(context);
      }

   }

   protected boolean handleError(FeedException error, ScriptContext context) throws FeedException {
      // Each handler receives the error and runs fully in turn; the loop stops at the first one
      // that reports the error handled.
      for(int i = 0; i < this.catchElements.size(); ++i) {
         ExceptionHandler handler = (ExceptionHandler)this.catchElements.elementAt(i);
         handler.setException(error);
         handler.execute(context);
         if (handler.isHandled()) {
            return true;
         }
      }

      return false;
   }

   private Template resolveTemplate(ScriptContext context) throws FeedException {
      Template resolved = null;
      // Inline template data is parsed as script text against the working directory, with no file
      // lookup.
      if (this.templateData != null) {
         String data = this.templateData.evaluate(context);
         ExecOperation operation = new ExecOperation(null);
         operation.parse(this.workingDirectory, null, data, null, null);
         resolved = operation;
      } else {
         String baseDirectory = this.workingDirectory;
         String path = this.template.evaluate(context);
         boolean isFileTemplate = false;
         if (path.startsWith("template://")) {
            isFileTemplate = true;
            path = path.substring("template://".length());
         }

         if (path.startsWith("compiled://")) {
            path = path.substring("compiled://".length());
         }

         // The returned path replaces the evaluated one, with inputItem passed along.
         path = StringUtil.parseQueryParams(path, this.inputItem);
         // A .xlsx path also becomes a file template without the prefix, for example
         // "report.xlsx".
         if (!isFileTemplate && path != null && path.endsWith(".xlsx")) {
            isFileTemplate = true;
         }

         // The path as written is kept for the not-found message, before any directory resolution.
         String requestedPath = path;
         // Paths with '~' are resolved without the working directory.
         if (path.indexOf('~') != -1) {
            path = StringUtil.resolvePath(context, path).path;
         } else if (baseDirectory != null) {
            path = StringUtil.resolvePathWithBase(context, baseDirectory, path);
         }

         // This uses the fully resolved path, so the template's own folder becomes its base
         // directory.
         if (!this.runLocal) {
            baseDirectory = StringUtil.getParentPath(path);
         }

         // A file template is opened right away, so an open failure surfaces during resolution.
         if (isFileTemplate) {
            FileTemplate fileTemplate = new FileTemplate(path, baseDirectory);
            fileTemplate.open();
            resolved = fileTemplate;
         } else {
            // Lookup order: a file resource first (only when SessionState feature 1 is not
            // enabled), then the cached item, then a file resource, and last a script compiled
            // from the path.
            if (!SessionState.isFeatureEnabled(1)) {
               resolved = StringUtil.openFileResource(context, path, baseDirectory);
            }

            if (resolved == null) {
               resolved = StringUtil.loadCachedItem(context, path, baseDirectory, path);
            }

            if (resolved == null) {
               resolved = StringUtil.openFileResource(context, path, baseDirectory);
            }

            if (resolved == null) {
               ExecOperation operation = new ExecOperation(path, baseDirectory);
               // Compiling is attempted only when the file exists; otherwise the error names the
               // requested path.
               if (!operation.exists()) {
                  throw new FeedException("rsb:parse", "The file '" + requestedPath + "' does not exist.");
               }

               operation.compile();
               resolved = operation;
            }
         }
      }

      return resolved;
   }

   @Override
   public void addChild(ScriptNode child) throws ScriptParseException {
      // Catch and finally children are detached from the node and kept on this element, so they
      // run only through handleError and runFinally.
      if (child.element instanceof ExceptionHandler) {
         this.node.removeChild(child);
         this.catchElements.addElement(child.element);
      } else if (child.element instanceof FinallyElement) {
         // A second finally element is rejected at once.
         if (this.finallyElement != null) {
            throw new ScriptParseException(KeywordTable.qualify(this.getName(), "script"), KeywordTable.qualify(this.getName(), "finally") + " can not be repeated within a " + KeywordTable.qualify(this.getName(), "script") + " section.", this.node);
         }

         this.finallyElement = (FinallyElement)child.element;
         this.node.removeChild(child);
      } else {
         // Any other child only records the message instead of throwing.
         this.childError = "Only " + KeywordTable.qualify(this.getName(), "catch") + " or " + KeywordTable.qualify(this.getName(), "finally") + " may be used within " + this.getName() + ".";
      }

   }

   /**
    * Items passed here are ignored; output reaches the parent through the streams set up in
    * renderInto.
    */
   @Override
   public void handleOutput(ScriptContext context, ItemNode item) throws FeedException {
   }

   @Override
   public String getName() {
      return this.name;
   }

   /**
    * Builds a renderer without a script node, as used by generated code. A null argument leaves
    * its expression unset, and no template presence check is made here.
    */
   public TemplateRenderer(String name, String template, String templateData, String input, String output, String target, String saveAs, String onError, boolean runLocal, String workingDirectory) throws ScriptParseException {
      this.name = name;
      if (template != null) {
         this.template = new AttributeExpression(template, null);
      }

      if (templateData != null) {
         this.templateData = new AttributeExpression(templateData, null);
      }

      if (input != null) {
         this.input = new AttributeExpression(input, null);
      }

      if (output != null) {
         this.output = new AttributeExpression(output, null);
      }

      if (target != null) {
         this.target = new AttributeExpression(target, null);
      }

      if (saveAs != null) {
         this.saveAs = new AttributeExpression(saveAs, null);
      }

      this.onError = onError;
      this.runLocal = runLocal;
      this.workingDirectory = workingDirectory;
   }

   @Override
   public void write(Generator generator) throws FeedException {
      // Code writers receive generated source; any other generator gets only the element name.
      if (generator instanceof CodeWriter) {
         this.writeCode((CodeWriter)generator);
      } else {
         generator.writeName(this.getName());
      }

   }

   private void writeCode(CodeWriter writer) throws FeedException {
      if (this.node != null) {
         writer.writeLocation(this.node).newLine();
      }

      // The arguments follow the order of the node-less constructor, with the working directory
      // passed as a call expression.
      writer.append("RSBRenderKeyWord.Exec(");
      writer.writeArguments("RSBRenderKeyWord", this.getName(), this.template, this.templateData, this.input, this.output, this.target, this.saveAs, this.onError, this.runLocal, "getWorkingDirectory()");
      // With no catch or finally elements, the call is closed with two null placeholders.
      if (this.finallyElement == null && this.catchElements.size() <= 0) {
         writer.removeLast(1).append("/*#, null, null#*/)");
      } else {
         writer.removeLast(1).append("/*@*/) {/*@*/").newLine().indent();
         // The catch method declares caughtEx as false, lets each handler generate its code, and
         // returns caughtEx. The variables and context it opens are released and popped after the
         // body, so later code can reuse the names.
         if (this.catchElements.size() > 0) {
            writer.append("/*@*/protected boolean execCatches/*@*//*#, delegate#*/(RSBException " + writer.declareVariable("exr") + ", RSBIntContext ").append(writer.pushContext()).append(") throws RSBException {").newLine().indent();
            writer.append("boolean ").append(writer.declareVariable("caughtEx")).append(" = false").endStatement();

            for(int i = 0; i < this.catchElements.size(); ++i) {
               ((ExceptionHandler)this.catchElements.elementAt(i)).generate(writer);
            }

            writer.append("return ").append(writer.variable("caughtEx")).endStatement();
            writer.unindent().append("}").newLine();
            writer.releaseVariable("caughtEx");
            writer.releaseVariable("exr");
            writer.popContext();
         } else {
            writer.append("/*#, null#*/");
         }

         // The finally body is generated inside its own pushed context, which is popped once the
         // body is written.
         if (this.finallyElement != null) {
            writer.append("/*@*/protected void execFinally/*@*//*#, delegate#*/(RSBIntContext ").append(writer.pushContext()).append(") throws RSBException {").newLine().indent();
            this.finallyElement.generate(writer);
            writer.unindent().append("}").newLine();
            writer.popContext();
         } else {
            writer.append("/*#, null#*/");
         }

         writer.unindent().append("/*@*/}/*@*//*#)#*/");
      }

      // The current context is always the last argument of the generated call.
      writer.append(", ");
      writer.writeContext().append(")").endStatement();
   }
}
