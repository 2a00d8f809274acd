/*
 * An immutable trio of a column reference, a comparison operator and a scope, stored as given.
 */
package CaltaRia;

/**
 * A filter on the values of a column, compared with an operator.
 */
class PropagatedFilter
{
    public final OperandReference column;
    public final ComparisonOperator operator;
    public final FilterScope scope;

    public PropagatedFilter(OperandReference column, ComparisonOperator operator, FilterScope scope)
    {
        this.column = column;
        this.operator = operator;
        this.scope = scope;
    }
}
