/*
 * Applies a named formatter, or a built-in default when no name is set, to script values. evaluate
 * handles item references (type 2), whole items (type 3) and feeds (type 4). formatValue handles
 * one plain value, and the static-function methods call a class method by name. Each call first
 * turns the parameter expressions into strings in the parameterValues field, which every
 * evaluation overwrites. Any failure is rethrown as a ScriptParseException naming the formatter or
 * function, its parameters as they evaluate at that moment, the source expression and the cause.
 */
package CaltaRia;

import java.util.Vector;

class FieldFormatter {
    /**
     * Leaves formatterName and parameters null, so evaluation falls back to the static default
     * formatters with no parameters.
     */
    public FieldFormatter(ScriptNode element, String expression) throws ScriptParseException {
        this.element = element;
        this.expression = expression;
    }
    
    public FieldFormatter(String formatterName, Vector parameters, String expression, ScriptNode element) throws ScriptParseException {
        // A named formatter needs a non-empty name; only the other constructor allows none.
        if(formatterName == null || formatterName.length() <= 0) {
            throw new ScriptParseException("rsb:format","Malformed formatter, null formatter.", element);
        }
        this.element = element;
        this.formatterName = formatterName;
        this.parameters = parameters;
        this.expression = expression;
    }
    
    /**
     * Every parameter is re-evaluated on each call. With no parameters, parameterValues keeps
     * whatever it held before, which is null on a new instance.
     */
    private void resolveParameters(ScriptContext ctx) throws FeedException {
        if(parameters == null) { return; }
        parameterValues = new String[parameters.size()];
        for(int i = 0; i < parameters.size(); i++) {
            parameterValues[i] = ((FormatterParameter)parameters.elementAt(i)).evaluate(ctx);
        }
    }
    
    /**
     * Each parameter's execute runs for its effect. The array is sized here, but its entries stay
     * null.
     */
    private void executeParameters(ScriptContext ctx) throws FeedException {
        if(parameters == null) { return; }
        parameterValues = new String[parameters.size()];
        for(int i = 0; i < parameters.size(); i++) {
            ((FormatterParameter)parameters.elementAt(i)).execute(ctx);
        }
    }
    
    public String evaluate(ScriptContext ctx, ItemNode item, boolean useLatestXsn, String fieldName, int type) throws FeedException {
        try {
            String value = "";
            // This runs inside the try, so a failing parameter is also wrapped by the report
            // below.
            resolveParameters(ctx);
            if(type == 2) {
                // fieldName must parse as an item reference; a null parse is reported as an
                // invalid name.
                Match name = ScriptUtils.parseItemRef(fieldName);
                if(name == null) {
                    throw new ScriptParseException("rsb:format","Attempt to reference the value of an attribute using an invalid name " + fieldName, element);
                }
                // Node references go to a ValueFunction together with a selected sub-item. Other
                // references go to an ArrayFunction together with the field's string values.
                if(name.isNode) {
                    ValueFunction instance = null;
                    if(formatterName == null) {
                        instance = defaultValueFunction;
                    } else {
                        instance = ctx.getValueFunction(formatterName); 
                    }
                    ItemNode propertyBag = null;
                    if(useLatestXsn) {
                        // Only under useLatestXsn does a name with no prefix or a * prefix, and
                        // local name *, stand for the item itself. Every other case selects the
                        // name from the item.
                        if( name.prefix == null || name.prefix.equals("*") ) {
                            if( name.localName.equals("*") ) {
                                propertyBag = item;
                            } else {
                                propertyBag = item.select(fieldName, useLatestXsn);
                            }
                        } else {
                            propertyBag = item.select(fieldName, useLatestXsn);
                        }
                    } else {
                        propertyBag = item.select(fieldName, useLatestXsn);
                    }
                    value = instance.formatItem(new LogRequestCallback(propertyBag), parameterValues);
                } else {
                    ArrayFunction instance = null;
                    if(formatterName == null) {
                        instance = defaultArrayFunction;
                    } else {
                        instance = ctx.getArrayFunction(formatterName);
                    }
                    Vector fieldValues = null;
                    
                    // Values are looked up as prefix:localName, or by the local name alone when
                    // there is no prefix.
                    fieldValues = item.getValues( name.prefix == null ? name.localName : name.prefix + ":" + name.localName, useLatestXsn );
                    
                    String[] values = null;
                    
                    if(!name.isIndexed) {
                        // A missing field passes a single null rather than an empty array.
                        if(fieldValues == null) {
                            values = new String[] {null};
                        } else {
                            values = new String[fieldValues.size()];
                            for(int ix = 0; ix < fieldValues.size(); ix++) {
                                values[ix] = (String)fieldValues.elementAt(ix);
                            }
                        }
                    } else {
                        // Indexes are 1-based. With three values, index 2 reads elementAt(1), and
                        // index 4 exceeds the size and yields a single null.
                        if(fieldValues == null || fieldValues.size() < name.index) {
                            values = new String[] {null};
                        }
                        else {
                            values = new String[1];
                            // An index of -1 asks for the number of values
                            if(name.index == -1) {
                                // A count cannot carry a suffix. With three values the count is
                                // the string 3.
                                if(name.suffix != null) {
                                    throw new ScriptParseException("rsb:format","Invalid array suffix " + name.suffix, element);
                                }
                                values[0] = "" + fieldValues.size();
                            } else {
                                values[0] = (String)fieldValues.elementAt(name.index - 1);
                            }
                        }
                    }
                    value = instance.formatValues(values, parameterValues);
                }
            } else if(type == 3) {
                // Type 3 formats the whole item with a value function, using no name lookup on the
                // item.
                ValueFunction instance = null;
                if(formatterName == null) {
                    instance = defaultValueFunction;
                } else {
                    instance = ctx.getValueFunction(formatterName); 
                }
                value = instance.formatItem(new LogRequestCallback(item) , parameterValues);
            } else if( type == 4 ) {
                CustomFormatter instance = null;
                if(formatterName == null) {
                    instance = defaultFeedFunction;
                } else {
                    instance = ctx.getFormatter(formatterName); 
                }
                // The item attribute named by fieldName is the key into ctx.feeds, and the list
                // stored there must be non-empty.
                Vector retVal = (Vector)ctx.feeds.get(item.getAttribute(fieldName));
                if(retVal == null || retVal.size() == 0) {
                    throw new ScriptParseException("rsb:format","No feed url found in :" + fieldName, element);
                }
                    
                // Only the first feed item receives the parameters; later items use the
                // one-argument format, and formatFeed closes the output. Three items give
                // format(first, params), format(second), format(third), then formatFeed().
                value = instance.format(new LogRequestCallback((ItemNode)retVal.elementAt( 0 )), parameterValues);
                    
                for( int i = 1; i < retVal.size(); i++ ) {
                    value += instance.format(new LogRequestCallback((ItemNode) retVal.elementAt(i)));
                }
                    
                value+= instance.formatFeed();
            }
            // Any type other than 2, 3 or 4 returns the empty string.
            return value;
        } catch(Exception ex) {
            // Builds a label such as [ title | upper("a", "b") ]. With no formatter the bracket
            // closes before the list, giving [ title ]("a").
            boolean noFormatter = false;
            String formatterMD = "[ " + fieldName;
            if(formatterName == null) {
                formatterMD += " ]";
                noFormatter = true;
            } else {
                formatterMD += " | " + formatterName;
            }
            
            String parameterList = "";
            if(this.parameters != null) {
                parameterList += "(";
                for(int p = 0; p < this.parameters.size(); p++) {
                    if( p == 0 ) {
                        parameterList += "\"";
                    } else {
                        parameterList += ", \"";
                    }
                    
                    // Each parameter is evaluated again for the message. One that fails is shown
                    // between FAILED markers instead of aborting the report.
                    try {
                        parameterList += ((FormatterParameter)parameters.elementAt(p)).evaluate(ctx);
                    } catch (Exception exc) {
                        parameterList += " FAILED -> " + ((FormatterParameter)parameters.elementAt(p)).toString() + " <- FAILED ";
                    }
                    parameterList += "\"";
                }
                parameterList += ")";
            }
            formatterMD += parameterList;
            if(!noFormatter) {
                formatterMD += " ]";
            }
            throw new ScriptParseException("rsb:format","Formatter " + formatterMD + " failed in the evaluation of " + this.expression.trim() + ". The error was:\n" + ExceptionFormatter.describe(ex), element);
        }
    }
    
    public void executeFormatter(ScriptContext ctx, String value) throws FeedException {
        // A null or empty formatter name makes this a no-op.
        if((formatterName == null) ||
           (formatterName != null && formatterName.length() <= 0)) {
            return;
        }
        try {
            this.executeParameters(ctx);
            ArrayFunction instance = ctx.getArrayFunction(formatterName);
        } catch(Exception ex) {
            throw buildValueError(ctx, value, ex);
        }
    }
    
    public String formatValue(ScriptContext ctx, String value) throws FeedException {
        try {
            String retVal = "";
            this.resolveParameters(ctx);    
            // This path looks formatterName up directly, with no default, and wraps the value in a
            // one-element array.
            ArrayFunction instance = ctx.getArrayFunction(formatterName);
            retVal = instance.formatValues(new String[] {value}, parameterValues);
            return retVal;
        } catch(Exception ex) {
            throw buildValueError(ctx, value, ex);
        }
    }
    
    private ScriptParseException buildValueError(ScriptContext ctx, String value, Exception ex) {
        // A placeholder label is stored in formatterName so the message names something, and the
        // field keeps that label afterwards.
        if(formatterName == null) {
            formatterName = "[] - ValueOf";
        }
    
        String parameterList = "";
        if(this.parameters != null) {
            // Each parameter is put on its own line, or replaced by an Unable to evaluate note
            // when it fails.
            for(int p = 0; p < this.parameters.size(); p++) {
                try { 
                    parameterList += "\n";
                    parameterList += ((FormatterParameter)this.parameters.elementAt(p)).evaluate(ctx);
                } catch (Exception exc) {
                    parameterList += "Unable to evaluate: " + ((FormatterParameter)this.parameters.elementAt(p)).toString();
                }
            }
        }
        return new ScriptParseException("rsb:format","Formatter " + formatterName + " failed in the evaluation of " + this.expression.trim() + ". The error was:\n" + ExceptionFormatter.describe(ex) + "\nValue: " + value + "\nParameters: " + parameterList, element);
    }
    
    /**
     * Names the default class the same way as evaluateStaticFunction but discards any result.
     */
    public void executeStaticFunction(ScriptContext ctx, String clazz, String function) throws FeedException {
        try {
            this.resolveParameters(ctx);
            if(clazz == null) {
                clazz = "RSSBus.RsbOps".toLowerCase() + ".RSBFunctions";
            }
            // Any return value is discarded; this path uses invokeStatic where
            // evaluateStaticFunction uses callStatic.
            ctx.invokeStatic(clazz, function, parameterValues);
        } catch(Exception ex) {
            throw buildStaticError(ctx, clazz, function, ex);
        }
            
    }
    
    public String evaluateStaticFunction(ScriptContext ctx, String clazz, String function) throws FeedException {
        String retVal = null;
        try {
            this.resolveParameters(ctx);
            // Only the package part of the default class name is lowercased; the RSBFunctions
            // class name keeps its case.
            if(clazz == null) {
                clazz = "RSSBus.RsbOps".toLowerCase() + ".RSBFunctions";
            }
            Object functionResult = ctx.callStatic(clazz, function, parameterValues);
            // A null result stays null rather than becoming the text null.
            if(functionResult == null) {
                retVal = null;
            } else {
                retVal = functionResult.toString();
            }
        } catch(Exception ex) {
            throw buildStaticError(ctx, clazz, function, ex);
        }
		return retVal;
    }
    
    private ScriptParseException buildStaticError(ScriptContext ctx, String clazz, String function, Exception ex) {
        // Labels the call as [ class.function("a", "b") ], marking failing parameters the same way
        // as evaluate's report.
        String functionMD = "[ " + clazz + "." + function;
        
        String parameterList = "";
        if(this.parameters != null) {
            parameterList += "(";
            for(int p = 0; p < this.parameters.size(); p++) {
                if( p == 0 ) {
                    parameterList += "\"";
                } else {
                    parameterList += ", \"";
                }
                
                try {
                    parameterList += ((FormatterParameter)parameters.elementAt(p)).evaluate(ctx);
                } catch (Exception exc) {
                    parameterList += " FAILED -> " + ((FormatterParameter)parameters.elementAt(p)).toString() + " <- FAILED ";
                }
                parameterList += "\"";
            }
            parameterList += ")";
        }
        functionMD += parameterList + " ]";
        
        return new ScriptParseException("rsb:format","Static function " + functionMD + " failed in the evaluation of " + this.expression.trim() + ". The error was:\n" + ExceptionFormatter.describe(ex), element);
    }
    
    private ScriptNode element = null;
    /**
     * The expression is trimmed into every error message, so it must not be null.
     */
    private String expression = "";
    
    private String formatterName;
    private Vector parameters;
    
    /**
     * resolveParameters writes this on each call and the formatter invocation that follows reads
     * it, so it holds the latest call's values.
     */
    private String[] parameterValues;
    
    
    /**
     * These defaults are static, so a single instance of each serves every FieldFormatter.
     */
    private static ArrayFunction defaultArrayFunction = new DefaultArrayFunction();
    private static CustomFormatter defaultFeedFunction = new DefaultFeedFunction();
    private static ValueFunction defaultValueFunction = new ValueOfFunction();
}
