/*
 * Gives a Comparison the scope getScope returns: the comparison itself rendered by
 * ExpressionRenderer.current().
 */
package CaltaRia;

/**
 * A comparison as the data source of its condition node: its scope is its SQL text.
 */
class SqlComparison extends Comparison implements FeedDataSource
{
    public SqlComparison(Expression left, ComparisonOperator operator, Expression right)
    {
        super(left, operator, right);
    }

    public String getScope()
    {
        return ExpressionRenderer.current().render(this);
    }
}
