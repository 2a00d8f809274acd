/*
 * Wraps a parsed query so it can stand where an expression goes; the wrapped SqlNode is its only
 * child, and getSource answers with the wrapper itself.
 */
package CaltaRia;

/**
 * A query used as a value, as in IN (SELECT ...) or EXISTS (SELECT ...).
 */
class SubQuery extends Expression implements ExprNode
{
    private SqlNode query;

    public SubQuery(SqlNode query)
    {
        this.query = query;
    }

    /** A sub-query is a node of the plan of the query around it */
    public Expression getSource()
    {
        return this;
    }

    public SqlNode getQuery()
    {
        return query;
    }

    @Override
    protected Object[] getChildren()
    {
        return new Object[] { query };
    }
}
