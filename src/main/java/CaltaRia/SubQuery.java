package CaltaRia;

/**
 * A query used as a value, as in IN (SELECT ...) or EXISTS (SELECT ...).
 */
class SubQuery extends Expression
{
    private SqlNode query;

    public SubQuery(SqlNode query)
    {
        this.query = query;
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
