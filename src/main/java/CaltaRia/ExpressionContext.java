/*
 * Gives ExpressionTypeResolver the row's columns and a route back to the ExpressionFactory: typeOf
 * goes to the factory's typeOfValue with the same columns.
 */
package CaltaRia;

/**
 * What the types of a query's expressions are resolved in: the columns of the rows it reads,
 * and the types of the values the driver computes (ExpressionFactory).
 */
class ExpressionContext
{
    private final ExpressionFactory factory;
    private final ColumnMetadata[] fields;

    public ExpressionContext(ExpressionFactory factory, ColumnMetadata[] fields)
    {
        this.factory = factory;
        this.fields = fields;
    }

    /** The column of the rows an expression names, or null */
    public ColumnMetadata findColumn(Expression expression)
    {
        // Only a bare column reference is looked up; a ColumnExpression that carries a value
        // stands for that value, and any other expression gives null.
        if (!(expression instanceof ColumnExpression) || ((ColumnExpression) expression).getValue() != null)
            return null;
        // Returns the first column whose name Platform.sameName accepts.
        for (ColumnMetadata field : fields)
        {
            if (Platform.sameName(((ColumnExpression) expression).getName(), field.getColumnName()))
                return field;
        }
        return null;
    }

    /** The dialect the sizes of types are read in; the driver's is T-SQL, the default */
    public Object getDialect()
    {
        return null;
    }

    public int typeOf(Expression expression) throws Exception
    {
        return factory.typeOfValue(expression, fields);
    }
}
