/*
 * Wraps an argument expression. evaluate gives a Literal's value and null for anything else, while
 * resolveType gets the type code from the context and its details from the dialect.
 */
package CaltaRia;

/**
 * An argument of a FunctionExpression: an expression of the query.
 */
class ParameterExpression
{
    private final Expression expression;

    public ParameterExpression(Expression expression)
    {
        this.expression = expression;
    }

    /** The value of a literal, the text of an operator; other expressions have none here */
    public Object evaluate(ExpressionContext context, Object row)
    {
        return expression instanceof Literal ? ((Literal) expression).getValue() : null;
    }

    public SqlTypeInfo resolveType(ExpressionContext context) throws Exception
    {
        int type = context.typeOf(expression);
        int[] details = SqlTypes.getTypeDetails(context.getDialect(), type, null, null, null, false);
        // The three numbers from getTypeDetails fill the SqlTypeInfo's remaining fields in order.
        return new SqlTypeInfo(type, details[0], details[1], details[2]);
    }
}
