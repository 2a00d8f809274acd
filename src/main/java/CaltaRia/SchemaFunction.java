package CaltaRia;

class SchemaFunction extends ScriptFunction {
  public static final String SCHEMA_NAME = "SCHEMA";
  
  public SchemaFunction(FunctionSelector selector) {
    super(selector, SCHEMA_NAME, 12, 1, 1);
  }
  
  /**
   * Returns the schema of the table named by the first argument, or null.
   */
  @Override
  public Object evaluate(EvalContext context, Object[] args) throws Exception {
    Object result = null;
    
    // Returns null when there are no arguments, when the first argument is null, or when no table
    // matches. A non-String argument throws ClassCastException.
    if (args != null && args.length > 0) {
      String id = (String)args[0];
      if (id != null) {
        TableInfo table = catalog.findTable(id);
        if (table != null) {
          result = table.getSchema();
        }
      }
    }
    
    return result;
  }
}
