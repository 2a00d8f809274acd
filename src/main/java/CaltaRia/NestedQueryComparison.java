/*
 * Builds an SqlComparison with the IN operator between the value and the sub-query expression.
 */
package CaltaRia;

/**
 * A value IN a sub-query.
 */
class NestedQueryComparison extends SqlComparison
{
    public NestedQueryComparison(Expression left, Expression query)
    {
        super(left, ComparisonOperator.IN, query);
    }
}
