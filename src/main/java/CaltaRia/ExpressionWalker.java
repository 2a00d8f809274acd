/*
 * Holds the walk type and function context for subclasses, which pick nodes through accept and
 * handle them through visit(SqlNode).
 */
package CaltaRia;

/**
 * Walks a query and hands the first query it meets that accept takes to visit: the query itself,
 * or each SELECT of a UNION. What is nested in a query handed on is left to visit.
 */
abstract class ExpressionWalker implements Visitor
{
    protected final ExpressionType type;
    protected final FunctionContext context;

    protected ExpressionWalker(ExpressionType type, FunctionContext context)
    {
        this.type = type;
        this.context = context;
    }

    @Override
    public boolean visit(Object node)
    {
        // Returning false after handling an accepted node stops the walk below it; every other
        // node returns true, so the search goes on.
        if (node instanceof SqlNode && accept((SqlNode) node))
        {
            visit((SqlNode) node);
            return false;
        }
        return true;
    }

    protected abstract void visit(SqlNode sink);

    protected abstract boolean accept(SqlNode sink);

    /** Whether the node is a query of the walk's type */
    protected boolean matches(SqlNode sink)
    {
        // StrExprOrderBy is the enum's only constant, so every SelectQuery matches and no other
        // node does.
        return type == ExpressionType.StrExprOrderBy && sink instanceof SelectQuery;
    }
}
