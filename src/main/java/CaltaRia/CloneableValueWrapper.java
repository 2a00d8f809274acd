/*
 * Holds a fixed query node as the value of an expression, and getValue returns it unchanged.
 */
package CaltaRia;

/**
 * An expression whose value is a query plan node, such as a sub-query.
 */
class CloneableValueWrapper extends Expression
{
    private final QueryNode value;

    public CloneableValueWrapper(QueryNode value)
    {
        this.value = value;
    }

    public QueryNode getValue()
    {
        return value;
    }
}
