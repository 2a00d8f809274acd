/*
 * Holds the view's query node and passes visitors into it.
 */
package CaltaRia;

/**
 * The AS part of a view definition: the query the view shows.
 */
class AsClause extends ViewNode
{
    private SqlNode query;

    public AsClause(StatementReader context, SqlNode query)
    {
        super(context);
        this.query = query;
    }

    public SqlNode getQuery()
    {
        return query;
    }

    /** Visits the clause and, when the visitor goes on, its query. */
    @Override
    public void visit(Visitor visitor) throws Exception
    {
        if (visitor.visit(this))
            query.accept(visitor);
    }

    @Override
    public Object clone()
    {
        // The clone shares the same query node with the original, and copyFrom(this) then copies
        // the rest of this node's state.
        AsClause clause = new AsClause(context, query);
        clause.copyFrom(this);
        return clause;
    }

    /**
     * Returns null rather than an empty list, so callers must test for null.
     */
    @Override
    public NodeList<Expression> getItems()
    {
        return null;
    }
}
