/*
 * Models one parsed script element: it sorts its child elements at parse time, runs as a guarded
 * operation at request time, and emits equivalent source code for several writer kinds. The
 * ScriptNode constructor reads the attributes, then addNode is called for each child and files
 * handlers, info, cache, finally section, allow directives and named text into fields, detaching
 * most of them from the node. At run time execute2 either forwards to a sole nested script
 * (getParentOperation) or pushes itself on the context and calls runOperation, which registers
 * info, checks directives and the HTTP method, then runs child nodes or hands assembled script
 * text to a language executor. The generate methods follow the same forwarding rule, so a wrapper
 * with no info of its own never emits its own code.
 */
package CaltaRia;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ScriptOperation implements Executable, Named
{
  private static int maxDepthLimit = 3;
  private static int defaultDepth = 1;
  private static int noneLevel = 0;
  private static int fiveLevel = 5;
  private static int fourLevel = 4;
  private static int twoLevel = 2;
  
  /**
   * The four tag spellings the element may use; elementName is taken from this through resolve,
   * and getName returns it for error messages and generated code.
   */
  static final EnumType scriptTags = new EnumType("script", "rsb:script", "api:script", "arc:script");
  
  private String elementName = null;
  private CacheElement cache = null;
  /**
   * ExceptionHandler children in document order; processException tries them in this order and
   * stops at the first that reports handled.
   */
  private Vector exceptionHandlers = new Vector();
  /**
   * NameValueNode text keyed by name; a repeated key appends to the earlier text, and
   * appendScriptSource reads it using the language as the key.
   */
  private Hashtable textValues = new Hashtable();
  /**
   * Stays true while the info comes from an info child or setInfo; runOperation clears it when it
   * has to invent an implicit handler, and only while it is true are fetch or run called and their
   * result merged into "_input".
   */
  private boolean explicitInfo = true;
  /**
   * The "*" default is one of the cases that lets runOperation execute or render the script
   * regardless of where it is nested.
   */
  public String operation = "*";
  /**
   * Inline source from a js or python attribute; when it is non-empty it replaces the text
   * composed from child nodes.
   */
  private String scriptSource = null;
  /**
   * Nested scripts added by addNode; their method attributes are joined into the info's method
   * list.
   */
  public Vector children = new Vector();
  public String language = null;
  /**
   * Parse node; null for the no-argument and five-argument constructors, which is why most methods
   * test it before walking children.
   */
  private ScriptNode node;
  /**
   * Only directives whose mode is 0 are stored here; an empty list means runOperation performs no
   * access check.
   */
  private Vector allowDirectives = new Vector();
  /**
   * Lowercased, comma-separated HTTP methods from the method attribute; null means no method
   * filter.
   */
  private String method = null;
  
  /**
   * Comes from an info child, from setInfo, or is created on first run by runOperation, after
   * which it stays set.
   */
  private OperationHandler info = null;
  private FinallyElement finallySection = null;
  
  private String path = null;
  private String namespace = null;
  
  public ScriptOperation()
  {
    // No parse node here, so path also stays null until setPath is called.
    elementName = scriptTags.resolve("");
  }
  

  public ScriptOperation(ScriptNode scriptNode) throws ParseException
  {
    node = scriptNode;
    elementName = scriptTags.resolve(node);
    
    // The file name is the key under which the info handler is registered and also chooses fetch
    // or run by its extension.
    path = node.location.fileName;
    // A top-level node (no parent) is accepted; otherwise the element may only sit directly inside
    // another script element.
    if (node.getParent() != null)
    {

      Checks.check(node.getParent());
      

      if (!(node.getParent().content instanceof ScriptOperation)) {
        throw new ParseException(getName(), getName() + " can not be used here.", node);
      }
    }
    

    // Each recognised attribute overwrites what an earlier one set, so with both lang and js the
    // later one in the list decides language.
    int count = 0;
    Enumeration attributes = node.attributes.elements();
    while (attributes.hasMoreElements())
    {
      Attribute attribute = (Attribute)attributes.nextElement();
      String attrName = attribute.getName();
      String attrValue = attribute.getValue();
      
      // Name matched case-insensitively and value lowercased, so method="GET,Post" is stored as
      // "get,post".
      if (attrName.equalsIgnoreCase("method"))
      {
        method = attrValue.toLowerCase();
      }
      else if (attrName.startsWith("lang"))
      {
        language = attrValue;
      }
      else if (attrName.equals("js"))
      {
        scriptSource = attrValue;
        language = "js";
      }
      else if (attrName.startsWith("python"))
      {
        scriptSource = attrValue;
        language = attrName;
      }
      else
      {
        // Apart from the cases above only "operation" is accepted (case-insensitive); any other
        // name aborts the parse.
        if (!attrName.equalsIgnoreCase("operation")) {
          throw new ParseException(getName(), "Unknown attribute \"" + attrName + "\".", node);
        }
        operation = attrValue;
      }
      count++;
    }
    
    if (cache != null)
    {
      int index;
      for (index = 0; index < children.size(); index++)
      {
        ScriptOperation child = (ScriptOperation)children.elementAt(index);
        if (child.cache == null) {
          child.cache = cache;
        }
      }
      
      if (index > 0) {
        cache = null;
      }
    }
  }
  
  /**
   * Returns false for a non-zero mode so addNode leaves that directive attached to the node, where
   * it runs as an ordinary child.
   */
  public boolean addAllowDirective(RestrictKeyword directive)
  {
    if (directive.mode != 0)
    {
      return false;
    }
    
    allowDirectives.addElement(directive);
    return true;
  }
  
  @Override
  public void execute2(ScriptContext context) throws ExecException
  {
    // A script with no info that wraps exactly one nested script lets the nested one do
    // everything, so this level never touches the context.
    ScriptOperation delegate = getParentOperation();
    if (delegate != null) {
      delegate.execute2(context);
      return;
    }
    

    context.beginOperation(node == null ? 0 : node.sourceLine);
    // Push and pop are paired through the finally block so the context's stack stays balanced when
    // the run throws.
    context.push(this);
    try
    {
      runOperation(this, context);
    }
    catch (ExecException execException)
    {
      // The failure is recorded against this script and then rethrown unchanged to the caller.
      context.recordException(this, execException);
      throw execException;
    }
    finally
    {
      context.pop(this);
    }
  }
  

  /**
   * Static and takes the script explicitly; it writes back into the script's info and
   * explicitInfo, so the first run changes later runs and later getInfo calls.
   */
  public static void runOperation(ScriptOperation script, ScriptContext context)
    throws ExecException
  {
    // Without an info child a handler is made from the element name and file name and marked
    // implicit, so the fetch/run step below is skipped for this script.
    if (script.info == null)
    {
      script.info = new OperationHandler(script.getName(), StringUtil.getFileName(script.path));
      script.info.implicit = true;
      script.explicitInfo = false;
    }
    
    if ((script.info.name == null) || (script.info.name.equals(""))) {
      script.info.name = StringUtil.getFileName(script.path);
    }
    // Registration is keyed by file name, and the first handler registered for a given file name
    // in this state is kept.
    if (context.state.operationHandlers.get(StringUtil.getFileName(script.path)) == null) {
      context.state.operationHandlers.put(StringUtil.getFileName(script.path), script.info);
    }
    
    boolean allowed = true;
    boolean allPublic = true;
    
    // Any directive makes the script closed until one of them authorises the current context.
    if (script.allowDirectives.size() > 0) {
      allowed = false;
    }
    

    String redirectUrl = "";
    String redirectTarget = "";
    Enumeration directives = script.allowDirectives.elements();
    RestrictKeyword directive;
    // The loop stops at the first authorising directive; redirectUrl keeps the last non-empty URL
    // of the directives that failed before it and is only used in the denial messages. Example: A
    // fails with URL "/login", B authorises, so allowed is true.
    while (directives.hasMoreElements())
    {
      directive = (RestrictKeyword)directives.nextElement();
      

      if (directive.isAuthorized(context))
      {
        allowed = true;
        break;
      }
      

      if (!StringUtil.isEmpty(directive.getRedirectUrl())) {
        redirectUrl = directive.getRedirectUrl();
      }
      if (!StringUtil.isEmpty(directive.getRedirectTarget())) {
        directive.getRedirectTarget();
      }
    }
    

    directives = script.allowDirectives.elements();
    // allPublic turns false as soon as one directive is not public; with no directives it stays
    // true.
    while (directives.hasMoreElements())
    {
      directive = (RestrictKeyword)directives.nextElement();
      
      if (!directive.isPublic)
      {
        allPublic = false;
        break;
      }
    }
    
    Trace trace = ContextHolder.current();
    // With no trace or no response a plain ParseException is thrown and no HTTP status is written.
    if (!allowed)
    {
      if ((trace != null) && (trace.getResponse() != null))
      {
        // A known user who is forbidden gets 403 and an error naming the user.
        if ((trace.getUserName() != null) && (trace.isForbidden()))
        {
          trace.getResponse().sendError(403, "Forbidden.");
          
          throw new ParseException(EnumType.resolve(script.getName(), "restrict"), "User [" + (StringUtil.isEmpty(trace.getUserName()) ? "No User" : trace.getUserName()) + "] is not allowed to access to this resource. " + redirectUrl, script.node);
        }
        
        // 401 is only written when the current status is below 400 or already 401, so an earlier
        // error status such as 500 is kept; the response is committed either way before the
        // wrapped exception is thrown.
        if ((trace.getResponse().getStatusCode() < 400) || (trace.getResponse().getStatusCode() == 401)) {
          trace.getResponse().sendError(401, "Access denied. " + redirectUrl);
        }
        
        trace.getResponse().commit();
        throw new AuthRequiredException(new ParseException(EnumType.resolve(script.getName(), "restrict"), "Authentication is required for access to this resource. " + redirectUrl, script.node));
      }
      

      throw new ParseException(EnumType.resolve(script.getName(), "restrict"), "This user is not allowed access to the requested resource." + redirectUrl, script.node);
    }
    
    if (!allPublic)
    {
      String message = "";
      
      if ((trace != null) && (trace.getUser() != null))
      {
        String userName = StringUtil.getFileName(trace.getUser());
        userName = userName.toLowerCase();
        
        String fileName = StringUtil.getFileName(script.path.toLowerCase());
        
        if (fileName.equals(userName))
        {
          trace.getResponse().sendError(401, "Access denied");
          trace.getResponse().commit();
        }
      }
    }
    

    // Method filter: applies only when both the script's method list and the data:httpmethod
    // parameter exist; with no match the script returns quietly, with no error and without running
    // the finally section.
    String httpMethod = context.getParams().get("data:httpmethod");
    if ((script.method != null) && (httpMethod != null))
    {
      String[] methods = Tokenizer.tokenize(script.method, ",", true, false);
      
      boolean matched = false;
      for (int k = 0; k < methods.length; k++)
      {
        if (Platform.matches(methods[k], httpMethod)) {
          matched = true;
        }
      }
      
      if (!matched) {
        return;
      }
    }
    
    // Filled once from the children when the info has no methods: children with "get" and "post"
    // give "get, post"; children without a method are skipped.
    if (Platform.isNullOrEmpty(script.info.getMethods()))
    {
      String methodList = "";
      for (int m = 0; m < script.children.size(); m++)
      {
        ScriptOperation child = (ScriptOperation)script.children.elementAt(m);
        
        if ((child.method != null) && (!child.method.equals("")))
        {
          if (!methodList.equals("")) {
            methodList = methodList + ", ";
          }
          methodList = methodList + child.method;
        }
      }
      script.info.setMethods(methodList);
    }
    
    // Runs or renders only for a script with no node, a top-level one, one directly under the
    // connector element, one with operation "*", or one whose path equals its operation; any other
    // nested script does nothing here.
    if ((script.node == null) || (script.node.getParent() == null) || (script.node.getParent().getName().equals(EnumType.resolve(script.getName(), "connector"))) || (script.operation.equals("*")) || (script.path.equals(script.operation)))
    {

      // Any mode other than "info" executes the script; "info" mode falls through to rendering the
      // info below.
      if ((context.state.mode == null) || (!context.state.mode.equals("info")))
      {
        try
        {
          // When checkCache leaves the cache written the method returns at once, skipping
          // execution, but the finally block below still runs executeFinally.
          if (script.cache != null)
          {
            script.cache.checkCache(context);
            if (script.cache.isCacheWritten()) {
              return;
            }
          }
          
          // Paths ending in .rsd or .rsc use fetch, others use run; the result is merged into the
          // "_input" item after the info's parameter names and values, paired by index, are added
          // to the request parameters.
          if (script.explicitInfo)
          {
            Object result = null;
            ItemNode fetched;
            if ((script.path != null) && ((script.path.endsWith(".rsd")) || (script.path.endsWith(".rsc")))) {
              fetched = script.info.fetch(context.getRequestPath(), context);
            } else {
              fetched = script.info.run(context.getRequestPath(), context);
            }
            
            ItemNode input = context.getItem("_input");
            ItemNode params = context.getParams();
            
            for (int k = 0; k >= 0 && k < script.info.paramNames.size(); k++)
            {
              params.add((String)script.info.paramNames.elementAt(k), (String)script.info.paramValues.elementAt(k));
            }
            

            // With echo enabled the input item is cleared before the merge, so it holds only the
            // fetched values.
            if (context.getOptions().echo)
            {
              input.put((String)null);
              
              input.clear();
            }
            
            input.merge(fetched);
          }
          
          // No language: the child nodes run directly; a BreakException ends them without error.
          if (script.language == null)
          {
            try
            {
              script.executeChildren(context);
            }
            catch (BreakException breakException) {}
            catch (ExecException execException)
            {
              // The failure is offered to the exception handlers and rethrown only if none handles
              // it.
              if (!script.processException(execException, context)) {
                throw execException;
              }
            }
            catch (Exception exception)
            {
              // Non-ExecException failures, such as a child whose content is not Executable, are
              // wrapped as a "system" error and offered to the handlers the same way.
              ExecException wrapped = new ExecException("system", ExceptionFormatter.format(exception));
              

              if (!script.processException(wrapped, context)) {
                throw wrapped;
              }
            }
          }
          else
          {
            // Language mode needs the parse node's children, so scripts built by the five-argument
            // constructor cannot use it.
            if (script.node == null) {
              throw new ExecException(script.getName(), "Compiled script doesn't support language attribute.");
            }
            String target = script.language;
            

            // A language without a dot names an executor with an "Execute" suffix ("js" becomes
            // "jsExecute"); a dotted name is used as given.
            if (script.language.indexOf('.') == -1) {
              target = script.language + "Execute";
            }
            
            StringBuffer buffer = new StringBuffer();
            // Ancestor text for the same language goes first, then this script's own named text,
            // then the inline source or the composed children.
            script.appendScriptSource(buffer, script.language);
            
            Vector childNodes = script.node.getChildren();
            
            // Inline attribute source wins; only when it is empty are child composers added, and
            // children of any other kind are left out of the text.
            if ((script.scriptSource != null) && (!script.scriptSource.equals(""))) {
              buffer.append(script.scriptSource);
            } else {
              Enumeration nodes = childNodes.elements();
              while (nodes.hasMoreElements())
              {
                ScriptNode childNode = (ScriptNode)nodes.nextElement();
                
                if ((childNode.content instanceof ScriptComposer))
                {
                  ScriptComposer composer = (ScriptComposer)childNode.content;
                  

                  composer.inlined = true;
                  

                  buffer.append(ScriptComposer.compose(composer, null));
                }
              }
            }
            
            // Arguments carry the script text under the element name, the state's file name, the
            // default prefix, and then every request parameter.
            ItemNode arguments = new ItemNode();
            arguments.put(script.getName(), buffer.toString());
            

            arguments.put("_rsbfile", context.state.fileName);
            

            if (script.info != null) {
              arguments.put(EnumType.resolve(script.getName(), "defaultprefix"), script.info.getDefaultPrefix());
            }
            

            arguments.merge(context.getParams());
            
            context.invoke(target, null, null, null, arguments);
          }
          

          // The cache writer is closed with null on success and with the exception on failure; an
          // ExecException is rethrown as is, and anything else is wrapped with the script name and
          // message, keeping the cause.
          if (script.cache != null) {
            script.cache.closeCacheWriter(context, (Exception)null);
          }
          
        }
        catch (Exception exception)
        {
          if (script.cache != null) {
            script.cache.closeCacheWriter(context, exception);
          }
          
          if ((exception instanceof ExecException)) {
            throw ((ExecException)exception);
          }
          throw new ExecException(script.getName(), exception.getMessage(), exception);
        }
        finally
        {
          // The finally section runs after success, failure and the early cache return alike.
          script.executeFinally(context);
        }
        return;
      }
      
      if (script.info != null)
      {
        script.info.render(context);
      }
      else
      {
        String format = context.state.format;
        
        if ((format != null) && ((format.equals("iqy")) || (format.equals("wsdl")))) {
          new OperationHandler(script.getName(), "rsbscript").render(context);
        } else {
          throw new ParseException(script.getName(), "Info is not available for the called operation.", script.node);
        }
      }
      
      // Mode is reset only after a successful render, so later operations in the same state
      // execute normally.
      context.state.mode = null;
    }
  }
  

  /**
   * Each child's content runs in document order and null content is skipped; content that is not
   * Executable fails the cast.
   */
  protected void executeChildren(ScriptContext context)
    throws ExecException
  {
    if (node == null) {
      return;
    }
    Vector childNodes = node.getChildren();
    
    Enumeration nodes = childNodes.elements();
    while (nodes.hasMoreElements())
    {
      ScriptNode childNode = (ScriptNode)nodes.nextElement();
      

      Executable executable = (Executable)childNode.content;
      if (executable != null)
        executable.execute2(context);
    }
  }
  

  protected void executeFinally(ScriptContext context)
    throws ExecException
  {
    if (finallySection != null)
      finallySection.render(context);
  }
  
  /**
   * Each handler is given the exception and context before isHandled is asked; with no handlers
   * the result is false and the caller rethrows.
   */
  protected boolean processException(ExecException execException, ScriptContext context)
    throws ExecException
  {
    boolean handled = false;
    
    for (int j = 0; j < exceptionHandlers.size(); j++)
    {
      ExceptionHandler handler = (ExceptionHandler)exceptionHandlers.elementAt(j);
      handler.setException(execException);
      handler.setContext(context);
      

      handled = handler.isHandled();
      if (handled) {
        break;
      }
    }
    return handled;
  }
  
  /**
   * Recurses up through ScriptOperation ancestors before appending, so the outermost text comes
   * first: parent text "a" and own text "b" for the same key give "ab". Needs a non-null node.
   */
  private void appendScriptSource(StringBuffer buffer, String key)
  {
    if (node.getParent() != null)
    {
      ScriptNode parent = node.getParent();
      if ((parent.content != null) && ((parent.content instanceof ScriptOperation)))
      {
        ScriptOperation parentOperation = (ScriptOperation)parent.content;
        parentOperation.appendScriptSource(buffer, key);
      }
    }
    
    if (textValues.get(key) != null) {
      buffer.append((String)textValues.get(key));
    }
  }
  
  /**
   * Descends through single-child wrappers while this level has no cache, returning the first
   * cache found below.
   */
  public CacheElement getCache()
  {
    if (node == null) {
      return null;
    }
    Vector childNodes = node.getChildren();
    
    if ((cache == null) && (childNodes.size() == 1) && ((((ScriptNode)childNodes.elementAt(0)).content instanceof ScriptOperation)))
    {
      return ((ScriptOperation)((ScriptNode)childNodes.elementAt(0)).content).getCache();
    }
    return cache;
  }
  

  /**
   * With no info of its own, a single nested script supplies it; otherwise each call rebuilds the
   * method list from children, registers each child method with its node, and overwrites the
   * info's methods.
   */
  public OperationHandler getInfo()
  {
    if (node != null)
    {
      Vector childNodes = node.getChildren();
      
      if ((info == null) && (childNodes.size() == 1) && ((((ScriptNode)childNodes.elementAt(0)).content instanceof ScriptOperation)))
      {

        return ((ScriptOperation)((ScriptNode)childNodes.elementAt(0)).content).getInfo();
      }
      
      if (info == null) {
        return info;
      }
      
      String methodList = "";
      for (int j = 0; j < children.size(); j++)
      {
        ScriptOperation child = (ScriptOperation)children.elementAt(j);
        
        if ((child.method != null) && (!child.method.equals("")))
        {
          if (!methodList.equals("")) {
            methodList = methodList + ", ";
          }
          methodList = methodList + child.method;
          

          info.addMethod(child.method, child.node);
        }
      }
      


      info.setMethods(methodList);
    }
    
    return info;
  }
  
  public String getPath()
  {
    return path;
  }
  



  /**
   * Called for each parsed child; needs the parse node, so it cannot be used on scripts built
   * without one.
   */
  @Override
  public void addNode(ScriptNode childNode)
    throws ParseException
  {
    if ((childNode.content instanceof ExceptionHandler))
    {
      node.detach(childNode);
      exceptionHandlers.addElement(childNode.content);

    }
    else if ((childNode.content instanceof InfoNode))
    {
      // A second info child is a parse error naming the info tag and this element.
      if (info != null) {
        throw new ParseException(getName(), EnumType.resolve(getName(), "info") + " can not be repeated within a " + getName() + " section.", node);
      }
      

      info = ((InfoNode)childNode.content).getInfo();
      // A role or user on the info becomes an allow directive based on this script's source path;
      // the directive is only kept if its mode is 0.
      if ((info != null) && ((!StringUtil.isEmpty(info.role)) || (!StringUtil.isEmpty(info.user))))
      {
        RestrictKeyword directive = new RestrictKeyword(info.role, info.user, getSourcePath());
        addAllowDirective(directive);
      }
      
      node.detach(childNode);
    }
    else if ((childNode.content instanceof ScriptOperation))
    {
      ScriptOperation child = (ScriptOperation)childNode.content;
      children.addElement(child);
    }
    else if ((childNode.content instanceof CacheElement))
    {
      if (cache != null) {
        throw new ParseException(getName(), EnumType.resolve(getName(), "cache") + " can not be repeated within a " + getName() + " section.", node);
      }
      

      cache = ((CacheElement)childNode.content);
      
      node.detach(childNode);
    }
    else if ((childNode.content instanceof RestrictKeyword))
    {
      // Only accepted directives are detached; others remain in the node's children.
      if (addAllowDirective((RestrictKeyword)childNode.content)) {
        node.detach(childNode);
      }
    }
    else if ((childNode.content instanceof FinallyElement))
    {
      if (finallySection != null) {
        throw new ParseException(getName(), EnumType.resolve(getName(), "finally") + " can not be repeated within a " + getName() + " section.", node);
      }
      

      finallySection = ((FinallyElement)childNode.content);
      
      node.detach(childNode);
    }
    else if ((childNode.content instanceof NameValueNode))
    {
      // Named text stays attached to the node; a repeated key concatenates, e.g. "x=1;" then
      // "y=2;" under "js" gives "x=1;y=2;". A null name or value is ignored.
      NameValueNode entry = (NameValueNode)childNode.content;
      String key = entry.getName();
      if (key != null)
      {
        String value = entry.getValue();
        
        if (value != null)
          if (textValues.containsKey(key)) {
            textValues.put(key, ((String)textValues.get(key)) + value);
          } else
            textValues.put(key, value);
      }
    }
  }
  
  // Returns the only nested script when this one has no info of its own and just wraps it.
  private ScriptOperation getParentOperation()
  {
    // The no-argument and five-argument constructors leave the parse node null: no nested script.
    if (node == null) {
      return null;
    }
    Vector childNodes = node.getChildren();
    
    if ((info == null) && (childNodes.size() == 1) && ((((ScriptNode)childNodes.elementAt(0)).content instanceof ScriptOperation)))
    {

      return (ScriptOperation)((ScriptNode)childNodes.elementAt(0)).content;
    }
    
    return null;
  }
  
  @Override
  public String getName()
  {
    return elementName;
  }
  
  /**
   * Used by generated code: generateConstructor emits a super call with these five values in this
   * same order. Node and path stay null.
   */
  public ScriptOperation(String elementName, String method, String language, String scriptSource, String operation)
  {
    this.elementName = elementName;
    this.method = method;
    this.language = language;
    this.scriptSource = scriptSource;
    this.operation = operation;
  }
  
  /**
   * Generated code calls this through the setInfo statement that generateSetInfo writes.
   */
  public void setInfo(OperationHandler info)
  {
    this.info = info;
  }
  
  public void setCache(CacheElement cache)
  {
    this.cache = cache;
  }
  
  /**
   * instanceof tests run in this order, so a writer matching more than one type takes the first
   * branch; any other generator is reported as unsupported.
   */
  @Override
  public void generate(Generator generator) throws ExecException
  {
    if ((generator instanceof CodeWriter)) {
      generateRoot((CodeWriter)generator);
    } else if ((generator instanceof CSharpWriter)) {
      generateCSharp((CSharpWriter)generator);
    } else if ((generator instanceof JavaWriter)) {
      generateJava((JavaWriter)generator);
    } else {
      generator.reportUnsupported(getName());
    }
  }
  
  /**
   * Emits a variable holding a new RSBRootKeyWord built from the five constructor values, then its
   * file, directory, info, cache and directive setup, and finally an Exec call with the writer's
   * context.
   */
  private void generateRoot(CodeWriter writer) throws ExecException
  {
    ScriptOperation delegate = getParentOperation();
    if (delegate != null) {
      delegate.generateRoot(writer);
      return;
    }
    


    writer.openBlock(getName()).newline();
    

    String rootVar = writer.declareVar("RSBRootKeyWord", new Object[] { getName(), method, language, scriptSource, operation });
    
    // Nothing to run, handle or finish: the constructor call is closed with three null markers in
    // place of the delegates.
    if ((node == null || node.getChildren().size() <= 0) && (exceptionHandlers.size() <= 0) && (finallySection == null))
    {
      writer.indent(1).write("/*#, null, null, null#*/)");
    }
    else
    {
      writer.indent(1).write("/*@*/) {/*@*/").newline().increase();
      

      // Order matters: exec, processException and execFinally fill positional delegate slots, and
      // each writes a null marker when it has nothing to emit.
      generateExec(writer, true);
      generateProcessException(writer, true);
      generateExecFinally(writer, true);
      
      writer.decrease().write("/*@*/}/*@*//*#)#*/");
    }
    writer.endStatement();
    

    writer.write(rootVar).write(".setFileBeingParsed(getFileBeingParsed())").endStatement();
    writer.write(rootVar).write(".setWorkingDirectory(getWorkingDirectory())").endStatement();
    

    if (getInfo() != null) {
      generateSetInfo(writer, rootVar);
    }
    

    if (cache != null) {
      generateSetCache(writer, rootVar);
    }
    

    if (allowDirectives.size() > 0) {
      generateAllowDirectives(writer, rootVar);
    }
    

    writer.writeFormat("RSBRootKeyWord.Exec({0}, {1})", new String[] { rootVar, writer.contextName() }).endStatement();
  }
  

  /**
   * Wraps the body in an if over the HTTP methods: "get,post" becomes two case-insensitive Equals
   * tests on "GET" and "POST" joined by ||. The method string is split without trimming.
   */
  private void generateCSharp(CSharpWriter writer)
    throws ExecException
  {
    if (!Platform.isNullOrEmpty(method))
    {
      String[] methods = method.split(",");
      

      if ((methods != null) && (methods.length > 0))
      {
        writer.write("if (");
        
        for (int j = 0; j < methods.length; j++)
        {
          if (j > 0) writer.newline().write(" || ");
          writer.write("Request.HttpMethod.Equals(\"" + methods[j].toUpperCase() + "\", StringComparison.InvariantCultureIgnoreCase)");
        }
        

        writer.write(") {").newline().increase();
      }
    }
    
    generateCSharpBody(writer, true);
    
    // Same test as the opening, so the closing brace is written exactly when the if was opened.
    if (!Platform.isNullOrEmpty(method))
      writer.decrease().write("}").newline();
  }
  
  /**
   * Java counterpart of generateCSharp, testing request.getMethod() case-insensitively against
   * each uppercased method.
   */
  private void generateJava(JavaWriter writer) throws ExecException
  {
    if (!Platform.isNullOrEmpty(method))
    {
      String[] methods = method.split(",");
      

      if ((methods != null) && (methods.length > 0))
      {
        writer.write("if (");
        
        for (int j = 0; j < methods.length; j++)
        {
          if (j > 0) writer.newline().write(" || ");
          writer.write("request.getMethod().equalsIgnoreCase(\"" + methods[j].toUpperCase() + "\")");
        }
        

        writer.write(") {").newline().increase();
      }
    }
    
    generateJavaBody(writer, true);
    
    if (!Platform.isNullOrEmpty(method))
      writer.decrease().write("}").newline();
  }
  
  /**
   * Emits a no-argument constructor that passes the five field values to super and then applies
   * info, cache and directives to "this".
   */
  public void generateConstructor(CodeWriter writer, String className) throws ExecException
  {
    ScriptOperation delegate = getParentOperation();
    if (delegate != null) {
      delegate.generateConstructor(writer, className);
      return;
    }
    
    writer.writeFormat("public /*@*/{0}/*@*//*#{0}#*/() throws RSBException ", new String[] { className }).write("{").newline().increase();
    

    writer.openCall("super", getName(), method, language, scriptSource, operation).endStatement();
    

    if (getInfo() != null) {
      generateSetInfo(writer, "this");
    }
    

    if (cache != null) {
      generateSetCache(writer, "this");
    }
    

    if (allowDirectives.size() > 0) {
      generateAllowDirectives(writer, "this");
    }
    
    writer.decrease().write("}").newline().newline();
  }
  


  public void generateCSharpInfo(CSharpWriter writer, String target)
    throws ExecException
  {
    ScriptOperation delegate = getParentOperation();
    if (delegate != null) {
      delegate.generateCSharpInfo(writer, target);
      return;
    }
    
    generateCSharpTableInfo(writer, target);
  }
  


  public void generateJavaInfo(JavaWriter writer, String target)
    throws ExecException
  {
    ScriptOperation delegate = getParentOperation();
    if (delegate != null) {
      delegate.generateJavaInfo(writer, target);
      return;
    }
    
    generateJavaTableInfo(writer, target);
  }
  


  /**
   * Emits exec either as a delegate argument or as an override; with no child nodes the override
   * is omitted and a delegate slot gets a null marker.
   */
  public void generateExec(CodeWriter writer, boolean asDelegate)
    throws ExecException
  {
    ScriptOperation delegate = getParentOperation();
    if (delegate != null) {
      delegate.generateExec(writer, asDelegate);
      return;
    }
    
    Vector childNodes = node == null ? new Vector() : node.getChildren();
    if (childNodes.size() > 0)
    {
      if (asDelegate) {
        writer.write("/*#, delegate#*//*@*/");
      } else
        writer.write("/*#override#*/").newline();
      writer.write("protected void exec");
      
      if (asDelegate)
      {
        writer.write("/*@*/");
        writer.beginDelegate();
      }
      writer.write("(RSBIntContext ");
      writer.contextParam().write(") throws RSBException {").newline().increase();
      
      if (!asDelegate)
      {
        // With info the PreventCSRF setting is read with "true" passed as the default; without
        // info the guard is not emitted. The emitted guard only acts for the outermost executing
        // script.
        String preventCsrf = info != null ? info.getSetting("PreventCSRF", "true") : "false";
        
        if (preventCsrf.equalsIgnoreCase("true"))
        {
          writer.write("RSBHttpContext context = WebHttpContext.current();\n    if (context != null && ctx.eitem.executingScript.size() <= 1) {\n      RSBHttpRequest request = context.getRequest();\n      if (request != null) {\n        if (checkIsCSRF(request.getHeaderValue(\"referer\"), request.getHeaderValue(\"host\"))) {\n          RSBHttpResponse response = context.getResponse();\n          if (response != null) {\n            response.setStatusCode(403);\n          }\n          return;\n        }\n      }\n    }");
          



          writer.newline();
        }
        
        String frameOptions = info != null ? info.getSetting("X-Frame-Options", "SAMEORIGIN") : "SAMEORIGIN";
        
        // Without info the header is emitted with SAMEORIGIN; with info it is skipped when the
        // setting is empty or "Any" in any case.
        if ((info == null) || ((!StringUtil.isEmpty(frameOptions)) && (!frameOptions.equalsIgnoreCase("Any"))))
        {
          writer.write("RSBHttpContext context2 = WebHttpContext.current();\n    if (context2 != null && ctx.eitem.executingScript.size() <= 1) {\n      RSBHttpResponse response = context2.getResponse();\n      response.appendHeader(\"X-Frame-Options\", \"" + frameOptions + "\");\n" + "    }");
          




          writer.newline();
        }
      }
      
      Enumeration nodes = childNodes.elements();
      while (nodes.hasMoreElements())
      {

        Executable executable = (Executable)((ScriptNode)nodes.nextElement()).content;
        if (executable != null) {
          executable.generate(writer);
        }
      }
      writer.decrease().write("}").newline().newline();
      


      if (asDelegate) {
        writer.endDelegate();
      }
    } else if (asDelegate) {
      writer.write("/*#, null#*/");
    }
  }
  
  /**
   * Inline emits just the children's code; otherwise they are wrapped in an Execute call on the
   * file name with a delegate taking the context.
   */
  public void generateCSharpBody(CSharpWriter writer, boolean inline)
    throws ExecException
  {
    ScriptOperation delegate = getParentOperation();
    if (delegate != null) {
      delegate.generateCSharpBody(writer, inline);
      return;
    }
    if (!inline) {
      writer.write(writer.getObjectName()).write(".Execute(\"" + StringUtil.getFileName(path) + "\", delegate(RSBContext ").write(writer.getContextName()).write(") {").newline().increase();
    }
    
    Enumeration nodes = (node == null ? new Vector() : node.getChildren()).elements();
    while (nodes.hasMoreElements())
    {
      Executable executable = (Executable)((ScriptNode)nodes.nextElement()).content;
      if (executable != null) {
        executable.generate(writer);
      }
    }
    if (!inline) {
      writer.endDelegate();
      writer.decrease().write("})").endStatement();
    }
  }
  
  /**
   * Java counterpart using an anonymous RSBCallback, so two nesting levels are closed when not
   * inline.
   */
  public void generateJavaBody(JavaWriter writer, boolean inline) throws ExecException
  {
    ScriptOperation delegate = getParentOperation();
    if (delegate != null) {
      delegate.generateJavaBody(writer, inline);
      return;
    }
    if (!inline) {
      writer.write(writer.getObjectName()).write(".execute(\"" + StringUtil.getFileName(path) + "\", new RSBCallback() {").newline().increase();
      

      writer.write("public void callback(RSBContext ").write(writer.getContextName()).write(") throws Exception {").newline().increase();
    }
    
    Enumeration nodes = (node == null ? new Vector() : node.getChildren()).elements();
    while (nodes.hasMoreElements())
    {
      Executable executable = (Executable)((ScriptNode)nodes.nextElement()).content;
      if (executable != null) {
        executable.generate(writer);
      }
    }
    if (!inline) {
      writer.endDelegate();
      writer.decrease().write("}").newline();
      writer.decrease().write("})").endStatement();
    }
  }
  
  /**
   * Emits processException with a caughtEx flag, each handler's code inside the conditional
   * markers, and a return of the flag; the names are released afterwards so later methods can
   * reuse them.
   */
  public void generateProcessException(CodeWriter writer, boolean asDelegate) throws ExecException
  {
    ScriptOperation delegate = getParentOperation();
    if (delegate != null) {
      delegate.generateProcessException(writer, asDelegate);
      return;
    }
    
    if (exceptionHandlers.size() > 0)
    {
      if (asDelegate) {
        writer.write("/*#, delegate#*//*@*/");
      } else {
        writer.write("/*#override#*/").newline();
      }
      writer.write("protected boolean processException");
      
      if (asDelegate)
      {
        writer.write("/*@*/");
        writer.beginDelegate();
      }
      
      writer.write("(RSBException " + writer.name("exr") + ", RSBIntContext ");
      writer.contextParam().write(") throws RSBException {").newline().increase();
      
      writer.write("boolean ").write(writer.name("caughtEx")).write(" = false").endStatement();
      


      writer.write("/*##if !OFFICE365#*/").newline();
      
      for (int j = 0; j < exceptionHandlers.size(); j++)
      {
        ExceptionHandler handler = (ExceptionHandler)exceptionHandlers.elementAt(j);
        handler.generate(writer);
      }
      
      writer.write("/*##endif#*/").newline();
      

      writer.write("return caughtEx").endStatement();
      
      writer.decrease().write("}").newline().newline();
      
      writer.release("caughtEx");
      writer.release("exr");
      
      if (asDelegate) {
        writer.endDelegate();
      }
    } else if (asDelegate) {
      writer.write("/*#, null#*/");
    }
  }
  
  /**
   * Emits execFinally from the finally section's children, or a null marker for an empty delegate
   * slot.
   */
  public void generateExecFinally(CodeWriter writer, boolean asDelegate) throws ExecException
  {
    ScriptOperation delegate = getParentOperation();
    if (delegate != null) {
      delegate.generateExecFinally(writer, asDelegate);
      return;
    }
    if (finallySection != null)
    {
      if (asDelegate) {
        writer.write("/*#, delegate#*//*@*/");
      } else {
        writer.write("/*#override#*/").newline();
      }
      writer.write("protected void execFinally");
      
      if (asDelegate)
      {
        writer.write("/*@*/");
        writer.beginDelegate();
      }
      writer.write("(RSBIntContext ");
      writer.contextParam().write(") throws RSBException {").newline().increase();
      
      finallySection.writeChildren(writer);
      
      writer.decrease().write("}").newline().newline();
      

      if (asDelegate) {
        writer.endDelegate();
      }
    } else if (asDelegate) {
      writer.write("/*#, null#*/");
    }
  }
  
  /**
   * Emits an RSBInfoImpl variable from the info's title and name, fills it from the serialised
   * form and method list, then assigns it to the target.
   */
  private void generateSetInfo(CodeWriter writer, String target) throws ExecException {
    if (getInfo() != null)
    {

      String infoVar = writer.declareVar("RSBInfoImpl", new Object[] { info.getTitle(), info.getName() });
      



      writer.endStatement();
      writer.write(infoVar).write(".setDefaultValidate(true)").endStatement();
      

      writer.write(infoVar).write(".deserializeFromString(").quote(info.getDeserialized()).write(")").endStatement();
      

      writer.write(infoVar).write(".setMethods(").quote(info.getMethods()).write(")").endStatement();
      

      writer.writeFormat("{0}.setInfo({1})", new String[] { target, infoVar }).endStatement();
    }
  }
  
  /**
   * The target may carry its type after the last dot: "orders.rsb" gives target "orders" and type
   * "rsb"; with no dot, or a trailing dot, the type stays "rsd". Types other than rsd and rsb
   * raise a "compileInfo" error.
   */
  private void generateCSharpTableInfo(CSharpWriter writer, String target) throws ExecException {
    if (getInfo() != null)
    {

      String type = "rsd";
      
      int j = target.lastIndexOf('.');
      if (j > -1)
      {
        if (target.length() > j + 1)
          type = target.substring(j + 1);
        target = target.substring(0, j);
      }
      

      if (StringUtil.isSameName(type, "rsd"))
      {
        writer.write(writer.getObjectName()).write(".SetTableInfo(\"").write(target).write("\", \"").write(info.name).write("\", \"").write(info.database).write("\", \"").write(info.keyName).write("\", \"").write(info.role).write("\", \"").write(info.user).write("\", \"").write(info.method).write("\")").endStatement();
      } else {
        if (!StringUtil.isSameName(type, "rsb")) {
          throw new ExecException("compileInfo", "Unsupported type [" + type + "].");
        }
        writer.write(writer.getObjectName()).write(".SetSpInfo(\"").write(target).write("\", \"").write(info.name).write("\", \"").write(info.database).write("\", \"").write(info.keyName).write("\", \"").write(info.role).write("\", \"").write(info.user).write("\", \"").write(info.method).write("\")").endStatement();
      }
      

      // Only columns with a name are emitted; the label falls back to the name, the length is
      // given through Platform.orDefault with 0, and type and nullable are written as lowercase
      // text.
      for (int k = 0; k < info.columns.size(); k++)
      {
        InfoColumn column = (InfoColumn)info.columns.get(k);
        if ((column != null) && (!StringUtil.isEmpty(column.name)))
        {
          writer.write(writer.getObjectName()).write(".SetColumnInfo(\"").write(target).write("\", \"").write(column.name).write("\", \"").write(StringUtil.isEmpty(column.label) ? column.name : column.label).write("\", ");
          

          writer.write((column.dataType + "").toLowerCase()).write(", \"").write(column.format).write("\", ").write(Platform.orDefault(column.length, 0) + "").write(", ").write((column.nullable + "").toLowerCase()).write(", \"").write(column.note).write("\")").endStatement();
        }
      }
      

      for (int k = 0; k < info.inputs.size(); k++)
      {
        InfoColumn input = (InfoColumn)info.inputs.get(k);
        if ((input != null) && (!StringUtil.isEmpty(input.name)))
        {
          writer.write(writer.getObjectName()).write(".SetInputInfo(\"").write(target).write("\", \"").write(input.name).write("\", \"").write(input.format).write("\", \"").write(input.note).write("\")").endStatement();
        }
      }
      

      for (int k = 0; k < info.outputs.size(); k++)
      {
        InfoColumn output = (InfoColumn)info.outputs.get(k);
        if ((output != null) && (!StringUtil.isEmpty(output.name)))
        {
          writer.write(writer.getObjectName()).write(".SetOutputInfo(\"").write(target).write("\", \"").write(output.name).write("\", \"").write(output.format).write("\", \"").write(output.note).write("\")").endStatement();
        }
      }
    }
  }
  
  /**
   * Java counterpart of generateCSharpTableInfo with the same target, type and skipping rules but
   * lowercase method names.
   */
  private void generateJavaTableInfo(JavaWriter writer, String target) throws ExecException {
    if (getInfo() != null)
    {

      String type = "rsd";
      
      int j = target.lastIndexOf('.');
      if (j > -1)
      {
        if (target.length() > j + 1)
          type = target.substring(j + 1);
        target = target.substring(0, j);
      }
      

      if (StringUtil.isSameName(type, "rsd"))
      {
        writer.write(writer.getObjectName()).write(".setTableInfo(\"").write(target).write("\", \"").write(info.name).write("\", \"").write(info.database).write("\", \"").write(info.keyName).write("\", \"").write(info.role).write("\", \"").write(info.user).write("\", \"").write(info.method).write("\")").endStatement();
      } else {
        if (!StringUtil.isSameName(type, "rsb")) {
          throw new ExecException("compileInfo", "Unsupported type [" + type + "].");
        }
        writer.write(writer.getObjectName()).write(".setSpInfo(\"").write(target).write("\", \"").write(info.name).write("\", \"").write(info.database).write("\", \"").write(info.keyName).write("\", \"").write(info.role).write("\", \"").write(info.user).write("\", \"").write(info.method).write("\")").endStatement();
      }
      

      for (int k = 0; k < info.columns.size(); k++)
      {
        InfoColumn column = (InfoColumn)info.columns.get(k);
        if ((column != null) && (!StringUtil.isEmpty(column.name)))
        {
          writer.write(writer.getObjectName()).write(".setColumnInfo(\"").write(target).write("\", \"").write(column.name).write("\", \"").write(StringUtil.isEmpty(column.label) ? column.name : column.label).write("\", ");
          

          writer.write((column.dataType + "").toLowerCase()).write(", \"").write(column.format).write("\", ").write(Platform.orDefault(column.length, 0) + "").write(", ").write((column.nullable + "").toLowerCase()).write(", \"").write(column.note).write("\")").endStatement();
        }
      }
      

      for (int k = 0; k < info.inputs.size(); k++)
      {
        InfoColumn input = (InfoColumn)info.inputs.get(k);
        if ((input != null) && (!StringUtil.isEmpty(input.name)))
        {
          writer.write(writer.getObjectName()).write(".setInputInfo(\"").write(target).write("\", \"").write(input.name).write("\", \"").write(input.format).write("\", \"").write(input.note).write("\")").endStatement();
        }
      }
      

      for (int k = 0; k < info.outputs.size(); k++)
      {
        InfoColumn output = (InfoColumn)info.outputs.get(k);
        if ((output != null) && (!StringUtil.isEmpty(output.name)))
        {
          writer.write(writer.getObjectName()).write(".setOutputInfo(\"").write(target).write("\", \"").write(output.name).write("\", \"").write(output.format).write("\", \"").write(output.note).write("\")").endStatement();
        }
      }
    }
  }
  

  /**
   * The cache compiles itself into an expression that is passed to setCache on the target.
   */
  private void generateSetCache(CodeWriter writer, String target)
    throws ExecException
  {
    if (cache != null) {
      writer.writeFormat("{0}.setCache({1})", new String[] { target, cache.compile((Generatable) writer) }).endStatement();
    }
  }
  

  /**
   * One addAllowDirective statement per stored directive, in list order, each built from
   * compileInit.
   */
  private void generateAllowDirectives(CodeWriter writer, String target)
    throws ExecException
  {
    Enumeration directives = allowDirectives.elements();
    while (directives.hasMoreElements())
    {
      RestrictKeyword directive = (RestrictKeyword)directives.nextElement();
      
      writer.writeFormat("{0}.addAllowDirective({1})", new String[] { target, directive.compileInit(writer) }).endStatement();
    }
  }
  


  public String getNamespace()
  {
    return namespace;
  }
  



  public void setNamespace(String namespace)
  {
    this.namespace = namespace;
  }
  



  /**
   * Returns the same path as getPath.
   */
  public String getSourcePath()
  {
    return path;
  }
  

  /**
   * Pushes the new path into the current cache and directives; a cache or directive added after
   * this call keeps whatever path it had.
   */
  public void setPath(String path)
  {
    this.path = path;
    
    if (cache != null)
    {
      cache.setSourcePath(path);
    }
    

    if (allowDirectives != null) {
      for (int j = 0; j < allowDirectives.size(); j++)
      {
        RestrictKeyword directive = (RestrictKeyword)allowDirectives.get(j);
        directive.setBasePath(path);
      }
    }
  }
  
  protected boolean matchesBaseUrl(String url, String host)
  {
    if (url == null) {
      return true;
    }
    String trimmedUrl = url.trim();
    if (StringUtil.isEmpty(trimmedUrl)) {
      return true;
    }
    if (host == null) {
      return true;
    }
    String trimmedHost = host.trim();
    if (StringUtil.isEmpty(trimmedHost)) {
      return true;
    }
    

    int j = trimmedUrl.indexOf("://");
    if ((j < 0) || (j > 5)) return true;
    String rest = trimmedUrl.substring(j + 3);
    if (!rest.startsWith(trimmedHost)) {
      return true;
    }
    
    if ((rest.length() > trimmedHost.length()) && (!rest.startsWith(trimmedHost + "/"))) {
      return true;
    }
    return false;
  }
}
