/*
 * Runs a script tag's child nodes once for each element of one source. The source is an integer or
 * single-character range, a list string split on a separator, or the attributes of a source item
 * chosen by prefix or namespace. The constructor turns tag attributes into expressions and rejects
 * conflicting combinations, and execute wraps enumerate in context enter/leave and error handling.
 * enumerate pushes one shared output item whose underscore attributes describe the current
 * element, and pops it when done. The first handler runs before the first element and the last
 * handler after the loop, both only if an element was written; generateEnum emits equivalent code.
 */
package CaltaRia;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

public class EnumTag implements Executable, Named {
  /**
   * Underscore attribute names written on the output item so child nodes can read the current
   * element.
   */
  private static final java.lang.String ATTR_KEY = "_attr";
  private static final java.lang.String COUNT_KEY = "_count";
  private static final java.lang.String ENUM_KEY = "_enum";
  private static final java.lang.String INDEX_KEY = "_index";
  private static final java.lang.String SEPARATOR_KEY = "_separator";
  private static final java.lang.String SUFFIX_KEY = "_suffix";
  private static final java.lang.String SUFFIX_TAG = "_suffix";
  private static final java.lang.String VALUE_KEY = "_value";
  /**
   * resolveName(tag) picks this tag's name from this type; getName returns it, and every
   * ParseException here carries it.
   */
  static final EnumType ENUM_TYPE = new EnumType ("enum", "rsb:enum", "api:enum", "arc:enum");
  private java.lang.String typeName = null ;
  private ValueExpression listSeparator = null ;
  private ValueExpression attrSource;
  private ValueExpression recurse = null ;
  private ValueExpression list = null ;
  private ValueExpression range = null ;
  private ValueExpression separator = null ;
  private boolean expand = false ;
  private ValueExpression item;
  private ValueExpression namespace;
  private ScriptNode tag;
  /**
   * Set only by attachHandler; null means the first or last step is skipped.
   */
  private FirstHandler firstHandler = null ;
  private LastHandler lastHandler = null ;
  /**
   * Created on the first enumerate call and then reused by every later run of this tag.
   */
  private ItemNode output = null ;
  /**
   * Reset by each enumerate call and set by the first written element, which controls the empty
   * separator and both handler calls.
   */
  private boolean separatorWritten = false ;
  public EnumTag(ScriptNode tag) throws ParseException {
    java.lang.String name = null ;
    java.lang.String value = null ;
    int count=0 ;
    this.tag = tag ;
    this.typeName = this.ENUM_TYPE.resolveName(tag) ;
    Enumeration attrNames = this.tag.attributes.elements() ;
    while (attrNames.hasMoreElements()) {
      Attribute attr = (Attribute) attrNames.nextElement() ;
      name = attr.getName() ;
      value = attr.getValue() ;
      // These names compare case-insensitively, but sep and listseparator match by case-sensitive
      // prefix, so any name starting with "sep" (such as "separator") sets the separator; an
      // unrecognized name fails parsing.
      if (name.equalsIgnoreCase("item")) {
        this.item = new ValueExpression (value, this.tag) ;
      } else if (name.equalsIgnoreCase("attr") || name.equalsIgnoreCase("prefix")) {
        this.attrSource = new ValueExpression (value, this.tag) ;
      } else if (name.equalsIgnoreCase("ns")) {
        this.namespace = new ValueExpression (value, this.tag) ;
      } else if (name.startsWith("sep")) {
        this.separator = new ValueExpression (value, this.tag) ;
      } else if (name.startsWith("listseparator")) {
        this.listSeparator = new ValueExpression (value, this.tag) ;
      } else if (name.equalsIgnoreCase("range")) {
        this.range = new ValueExpression (value, this.tag) ;
      } else if (name.equalsIgnoreCase("list")) {
        this.list = new ValueExpression (value, this.tag) ;
      } else if (name.equalsIgnoreCase("recurse")) {
        this.recurse = new ValueExpression (value, this.tag) ;
      } else if (name.equalsIgnoreCase("expand")) {
        // Only the text true, in any case, enables expansion; any other value leaves it false.
        this.expand = value.equalsIgnoreCase("true") ;
      } else {
        throw new ParseException (getName(), "Unknown attribute " + name + ".", this.tag) ;
      }
      count++ ;
    }
    // Three exclusion rules follow: prefix versus namespace; list excludes item, prefix, namespace
    // and range; range excludes item, prefix and namespace. Separator, listseparator, recurse and
    // expand pass all of them.
    if ((this.namespace != null) && (this.attrSource != null)) {
      throw new ParseException (getName(), "An item can be enumerated based on a prefix OR a namespace, not both.", this.tag) ;
    }
    if ((this.list != null) && (this.item != null || this.attrSource != null || this.namespace != null || this.range != null)) {
       throw new ParseException (getName(), "Only list and separator may be specified when enumerating through a list.", this.tag) ;
    }
    if ((this.range != null) && (this.item != null || this.attrSource != null || this.namespace != null)) {
       throw new ParseException (getName(), "Item, prefix or separator should not be specified while enumerating through a range", this.tag) ;
    }
  }
  /**
   * Publishes _separator and runs the children for one element; the element's other attributes
   * must already be set on output by the caller.
   */
  private static void writeItem(EnumTag enumTag, ScriptContext context) throws ExecException {
    // An IterationException ends only the children for this element; the caller's loop then moves
    // to the next element.
    try {
      java.lang.String sep = "," ;
      if (enumTag.separator != null) {
        sep = enumTag.separator.evaluate(context) ;
      }
      // listSeparator overrides separator, and the default is ",".
      if (enumTag.listSeparator != null) {
        sep = enumTag.listSeparator.evaluate(context) ;
      }
      // For the first element the first handler runs and _separator is empty, so with "," three
      // elements see "", ",", ",".
      if (!enumTag.separatorWritten) {
        enumTag.executeFirst(context) ;
        sep = "";
      }
      enumTag.separatorWritten = true ;
      enumTag.output.setAttribute(SEPARATOR_KEY, sep) ;
      enumTag.executeChildren(context) ;
    } catch (IterationException ex) {
    }
  }
  /**
   * Splits the list expression and writes _count, _index and _value per non-blank piece.
   */
  private static void enumerateList(EnumTag enumTag, ScriptContext context) throws ExecException {
    java.lang.String val = enumTag.list.evaluate(context) ;
    java.lang.String separator = "\n";
    if (enumTag.separator != null) {
      separator = enumTag.separator.evaluate(context) ;
    }
    // Example: "a\n\nb" gives ["a","","b"], so _count is 3 and a gets _index 1, b gets _index 3;
    // String.split also drops trailing empty pieces.
    java.lang.String[] items = ( val.split(StringUtil.quoteRegex(separator))) ;
    enumTag.output.setAttribute(COUNT_KEY, ""+items.length) ;
    for (int i=0; i< items.length; i++) {
      java.lang.String item = items[i].trim() ;
      // Pieces are trimmed, and blank ones are skipped without renumbering.
      if (!item.equals("")) {
        enumTag.output.setAttribute(INDEX_KEY, ""+(i+1)) ;
        enumTag.output.setAttribute(VALUE_KEY, item) ;
        writeItem(enumTag, context) ;
      }
    }
  }
  /**
   * Sets only _value per step; _index and _count keep whatever value they already had.
   */
  private static void enumerateRange(EnumTag enumTag, ScriptContext context) throws ExecException {
    java.lang.String range = enumTag.range.evaluate(context) ;
    java.lang.String begin = null ;
    java.lang.String end = null ;
    int ix = -1 ;
    // Text before the first ".." is the start; with no "..", the end alone is given and the start
    // is "1" for an integer or "a" otherwise, so "5" means 1..5.
    if ((ix=range.indexOf("..")) != -1) {
      begin = range.substring(0,ix) ;
      end = range.substring(ix+2) ;
    } else {
      end = range ;
      begin = StringUtil.isInteger(end) ? "1" : "a";
    }
    if (StringUtil.isInteger(end)) {
      int increment = 1 ;
      int i = 0 ;
      int stopValue = StringUtil.parseInt(end) ;
      if (StringUtil.isInteger(begin)) {
        i = StringUtil.parseInt(begin) ;
      } else {
        throw new ParseException(enumTag.getName(), "Invalid range, e.g of valid ranges are 1..20, a..z, A..z, z..a etc :", enumTag.tag);
      }
      if (stopValue < i) {
      increment = -1 ;
      }
      // Both ends are inclusive in either direction: for "3..1" the increment is -1 and the loop
      // stops at 0, yielding 3, 2, 1.
      for (int start=i ; start!=(stopValue+increment); start+=increment) {
        enumTag.output.setAttribute(VALUE_KEY, ""+start) ;
        writeItem(enumTag,context) ;
      }
    } else if ((end.length() == 1) && (begin.length() == 1 )) {
      // Both ends are single characters, stepped by code point: "a..c" yields a, b, c; "z..a"
      // counts down.
      char cstart = begin.charAt(0) ;
      char cstop = end.charAt(0) ;
      int i ;
      int increment = 1 ;
      if (cstop < cstart) {
        increment = -1 ;
      }
      for (i=cstart ; i!=(cstop+increment) ; i += increment) {
        enumTag.output.setAttribute(VALUE_KEY, ""+(char)i) ;
        writeItem(enumTag,context) ;
      }
    } else {
      // Reached when the end is neither an integer nor a single character, or the start is longer
      // than one character.
      throw new ParseException(enumTag.getName(), "Invalid range, e.g of valid ranges are 1..20, a..z, A..z, z..a etc :", enumTag.tag);
    }
  }
  @Override
   public void execute(ScriptContext context) throws ExecException {
    // leave runs in finally so enter and leave stay paired; errors are reported to the context and
    // then rethrown.
    context.setLocation(this.tag.location) ;
    context.enter(this) ;
    try {
      enumerate(this, context) ;
    } catch (ExecException e) {
      context.handleError(this, e) ;
      throw e ;
    } finally {
      context.leave(this) ;
    }
  }
  public static void enumerate(EnumTag enumTag, ScriptContext context) throws ExecException {
    // Reset so the first handler and empty separator apply again on every run.
    enumTag.separatorWritten = false ;
    java.lang.String contextPrefix = "*";
    java.lang.String nameSpace = null ;
    java.lang.String cPrefix = null ;
    ItemNode sourceItem = null ;
    if (enumTag.output == null) {
      enumTag.output = context.createItem(context.uniqueName(ENUM_KEY)) ;
    }
    // A dotted attr value such as "order.line*" reads the item "order" with the lowercased prefix
    // "line*"; without attr the prefix is "*".
    if ( enumTag.attrSource != null) {
      contextPrefix = enumTag.attrSource.evaluate(context) ;
      int ix = contextPrefix.indexOf('.');
      if (enumTag.item != null && ix != -1) {
        throw new ParseException (enumTag.getName(), "You can either specify an item name using the item parameter or as part of the attr parameter but not both. Item parameter specified is " + enumTag.item.evaluate(context) + " and attr parameter specified is " + contextPrefix + ".", enumTag.tag);
      }
      if ( ix != -1) {
        if ( ix == contextPrefix.length() - 1) {
          throw new ParseException (enumTag.getName(), "The attr parameter should not end in '.'", enumTag.tag);
        }
        sourceItem = context.getItem( contextPrefix.substring(0, ix));
        contextPrefix = contextPrefix.substring( ix+1).toLowerCase();
      }
    }
    // An item name of "_" selects the current item; a name with no matching item is an error.
    if (enumTag.item != null) {
      java.lang.String curItemName = enumTag.item.evaluate(context) ;
      if (curItemName.equals("_")) {
        sourceItem = context.getCurrentItem();
      } else {
        sourceItem = context.getItem(curItemName);
      }
      if (sourceItem == null) {
        throw new ParseException (enumTag.getName(), "The item " + enumTag.item.evaluate(context) + " does not exist.", enumTag.tag);
      }
    } else if (sourceItem == null) {
      // With neither item nor dotted attr, the current item is the source.
      sourceItem = context.getCurrentItem() ;
    }
    if (enumTag.namespace != null) {
      nameSpace = enumTag.namespace.evaluate(context) ;
    }
    // Output is emptied and pointed at the source, then pushed as both item and current item so
    // children read it; finally pops in reverse order.
    enumTag.output.clear() ;
    enumTag.output.setSource(sourceItem) ;
    try {
      Vector suffixes = null ;
      boolean recurse = true;
      context.pushItem(enumTag.output) ;
      context.pushCurrentItem(enumTag.output) ;
      // Range is checked before list; the ScriptNode constructor forbids both together.
      if (enumTag.range != null) {
        enumerateRange(enumTag, context) ;
      } else if (enumTag.list != null) {
        enumerateList( enumTag, context) ;
      } else {
        // Recursion defaults to true; only "false", in any case, turns it off.
        if (enumTag.recurse != null && enumTag.recurse.evaluate(context).toLowerCase().equals("false")) {
          recurse = false;
        }

        // A prefix ending in "#" or not ending in "*" names one attribute whose values are
        // enumerated; "tags#" becomes "tags", giving _attr "tags#1", "tags#2". This branch does
        // not set _count.
        if (contextPrefix.endsWith("#") || !contextPrefix.endsWith("*")) {
          if (contextPrefix.endsWith("#")) {
            contextPrefix = contextPrefix.substring(0, contextPrefix.length() - 1);
          }
          Match attrMatch = StringUtil.matchAttribute(contextPrefix, sourceItem.getAttributes());
          if (attrMatch!=null) {
            suffixes = sourceItem.getValues(attrMatch.key, true) ;
            if (suffixes != null) {
              for (int j=0; j<suffixes.size(); j++) {
                enumTag.output.setAttribute(ATTR_KEY, contextPrefix + "#" + (j+1)) ;
                enumTag.output.setAttribute(enumTag.VALUE_KEY, (java.lang.String) suffixes.elementAt(j)) ;
                enumTag.output.setAttribute(INDEX_KEY, ""+(j+1)) ;
                writeItem(enumTag, context) ;
              }
            }
          }
        } else {
          // A prefix ending in "*" enumerates every matching attribute name, or names under "@"
          // plus the namespace when ns is given.
          Vector keys = null ;
          java.lang.String sep = null ;
          if (nameSpace != null) {
            keys = sourceItem.getAttributeNames("@"+nameSpace, recurse) ;
          } else {
            keys = sourceItem.getAttributeNames(contextPrefix, recurse) ;
          }
          // Sorting fixes the order of the enumerated attribute names.
          Collections.sort( keys) ;
          // This join separator defaults to newline and ignores listseparator, unlike writeItem's
          // "," default.
          sep = "\n";
          if (enumTag.separator != null) {
            sep = enumTag.separator.evaluate(context) ;
          }
          int keyIndex = 0;
          for (int i=0 ; i<keys.size() ; i++) {
            java.lang.String key = (java.lang.String) keys.elementAt(i) ;
            java.lang.String value = "";
            // Keys starting with "_" are skipped and do not advance keyIndex, so _index counts
            // only visible keys.
            if (!key.startsWith("_")) {
              keyIndex++ ;
              Match keyMatch = StringUtil.matchAttribute(key, sourceItem.getAttributes()) ;
              if (keyMatch!=null) {
                suffixes = sourceItem.getValues(keyMatch.key, true) ;
                if (suffixes != null) {
                  // With expand and several values, each value is its own element with _attr
                  // key#n, and all of them share one _index.
                  if (enumTag.expand && (suffixes.size() > 1)) {
                    for (int j=0; j<suffixes.size(); j++) {
                      enumTag.output.setAttribute(COUNT_KEY, suffixes.size() + "") ;
                      enumTag.output.setAttribute(ATTR_KEY, key + "#" + (j+1)) ;
                      enumTag.output.setAttribute(enumTag.VALUE_KEY, (java.lang.String) suffixes.elementAt(j)) ;
                      enumTag.output.setAttribute(INDEX_KEY, ""+(keyIndex)) ;
                      writeItem(enumTag, context) ;
                    }
                  } else {
                    //flatter output
                    for (int j=0; j<suffixes.size(); j++) {
                      // Otherwise values are joined: ["x","y"] with separator "\n" gives _value
                      // "x\ny" and _count 2.
                      if (j != 0) {
                        value += sep ;
                      }
                      value += (java.lang.String) suffixes.elementAt(j) ;
                    }
                    enumTag.output.setAttribute(COUNT_KEY, suffixes.size() + "") ;
                    enumTag.output.setAttribute(ATTR_KEY, key) ;
                    enumTag.output.setAttribute(VALUE_KEY, value) ;
                    enumTag.output.setAttribute(INDEX_KEY, ""+keyIndex) ;
                    writeItem(enumTag, context) ;
                  }
                }
              }
            }
          }
        }
      }
    } catch (BreakException e) {
    } finally {
      // Runs after normal completion, after a BreakException (swallowed, ending the enumeration
      // early without error) and on other exceptions, leaving output nameless and empty.
      enumTag.output.setName(null) ;
      enumTag.output.clear() ;
      context.popCurrentItem() ;
      context.popItem() ;
    }
    // The last handler runs only if at least one element reached writeItem, including after a
    // break.
    if (enumTag.separatorWritten) {
      enumTag.executeLast(context) ;
    }
  }
  /**
   * A null tag, as with the string constructor, means no children; children without a handler are
   * skipped.
   */
  protected void executeChildren(ScriptContext context) throws ExecException {
    if (this.tag == null) {
      return ;
    }
    Executable exec ;
    Enumeration childNodes = this.tag.getChildren().elements() ;
    while (childNodes.hasMoreElements()) {
      ScriptNode childNode = (ScriptNode) childNodes.nextElement() ;
      exec = (Executable) childNode.handler ;
      if (exec != null) {
        exec.execute(context) ;
      }
    }
  }
  protected void executeFirst(ScriptContext context) throws ExecException {
    if (this.firstHandler != null) {
      this.firstHandler.execute(context);
    }
  }
  protected void executeLast(ScriptContext context) throws ExecException {
    if (this.lastHandler != null) {
      this.lastHandler.execute(context);
    }
  }
  /**
   * First and last handler nodes are removed from the children so they run once, not per element;
   * other handlers stay as children.
   */
  @Override
  public void attachHandler(ScriptNode tag) {
    if (tag.handler instanceof FirstHandler) {
      this.tag.removeChild(tag) ;
      this.firstHandler = (FirstHandler) tag.handler ;
    } else if (tag.handler instanceof LastHandler) {
      this.tag.removeChild(tag) ;
      this.lastHandler = (LastHandler) tag.handler ;
    }
  }
  @Override
  public java.lang.String getName() {
    return this.typeName ;
  }
  /**
   * Builds the tag without a ScriptNode. executeChildren then returns immediately, and expressions are
   * created with a null node.
   */
  public EnumTag(java.lang.String name, java.lang.String item, java.lang.String attr, java.lang.String ns, java.lang.String separator, java.lang.String listSeparator, java.lang.String range, java.lang.String list, java.lang.String recurse, boolean expand) throws ParseException{
    // Arguments left null stay unset, and no combination checks run here.
    this.typeName = name ;
    if (item != null) {
      this.item = new ValueExpression (item, null) ;
    }
    if (attr != null) {
      this.attrSource = new ValueExpression (attr, null) ;
    }
    if (ns != null) {
      this.namespace = new ValueExpression (ns, null) ;
    }
    if (separator != null) {
      this.separator = new ValueExpression (separator, null) ;
    }
    if (listSeparator != null) {
      this.listSeparator = new ValueExpression (listSeparator, null) ;
    }
    if (range != null) {
      this.range = new ValueExpression (range, null) ;
    }
    if (list != null) {
      this.list = new ValueExpression (list, null) ;
    }
    if (recurse != null) {
      this.recurse = new ValueExpression (recurse, null) ;
    }
    this.expand = expand ;
  }
  /**
   * Only a CodeWriter is supported; any other writer is told this tag's name is unsupported.
   */
  @Override
  public  void generate(Generatable writer) throws ExecException {
    if (writer instanceof CodeWriter) {
      generateEnum((CodeWriter)writer);
    } else {
      writer.unsupported(getName());
    }
  }
  /**
   * Emits a call to RSBEnumKeyWord.Exec with this tag's expressions, then the first, children and
   * last bodies in that fixed order.
   */
  private void generateEnum(CodeWriter writer) throws ExecException {
    if (this.tag != null) {
      writer.location(this.tag).newLine() ;
    }
    writer.write("RSBEnumKeyWord.Exec(");

    writer.writeArguments("RSBEnumKeyWord", getName(), this.item, this.attrSource, this.namespace, this.separator, this.listSeparator, this.range, this.list, this.recurse, this.expand);

    Vector children = (this.tag != null) ? this.tag.getChildren() : new Vector();
    // Each of the three bodies is written as a method or as a null marker; with none present, one
    // write emits all three null markers.
    if (this.firstHandler != null || children.size() > 0 || this.lastHandler != null) {
      writer.backspace(1).write("/*@*/) {/*@*/").newLine().indent() ;
      if (this.firstHandler != null) {
        writer.write("/*@*/protected void execFirst/*@*//*#, delegate#*/(RSBIntContext ").write(writer.contextVariable()).write(") throws RSBException {").newLine().indent() ;
        this.firstHandler.generate(writer) ;
        writer.outdent().write("}").newLine() ;
        writer.endMember() ;
      } else {
        writer.write("/*#, null#*/");
      }
      if (children.size() > 0) {
        // Children are generated recursively through their handlers, in document order.
        writer.write("/*@*/protected void execChildren/*@*//*#, delegate#*/(RSBIntContext ").write(writer.contextVariable()).write(") throws RSBException {").newLine().indent() ;
        Enumeration childNodes = children.elements() ;
        while (childNodes.hasMoreElements()) {
          ScriptNode childNode = (ScriptNode) childNodes.nextElement() ;
          Executable exec = (Executable)childNode.handler;
          if (exec != null) {
            exec.generate(writer);
          }
        }
        writer.outdent().write("}").newLine() ;
        writer.endMember() ;
      } else {
        writer.write("/*#, null#*/");
      }
      if (this.lastHandler != null) {
        writer.write("/*@*/protected void execLast/*@*//*#, delegate#*/(RSBIntContext ").write(writer.contextVariable()).write(") throws RSBException {").newLine().indent() ;
        this.lastHandler.generate(writer) ;
        writer.outdent().write("}").newLine() ;
        writer.endMember() ;
      } else {
        writer.write("/*#, null#*/");
      }
      writer.outdent().write("/*@*/}/*@*//*#)#*/");
    } else {
      writer.backspace(1).write("/*#, null, null, null#*/)");
    }
    writer.write(", ") ;
    // The location argument closes the call in both branches.
    writer.writeLocationArgument().write(")").endStatement() ;
  }
}
