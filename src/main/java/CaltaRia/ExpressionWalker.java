package CaltaRia;

/**
 * Walks a query and hands each query it meets, itself and the nested ones, to visit when accept
 * takes it.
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
        if (node instanceof SqlNode && accept((SqlNode) node))
            visit((SqlNode) node);
        return true;
    }

    protected abstract void visit(SqlNode sink);

    protected abstract boolean accept(SqlNode sink);

    /** Whether the node is a query of the walk's type */
    protected boolean matches(SqlNode sink)
    {
        return type == ExpressionType.StrExprOrderBy && sink instanceof SelectQuery;
    }
}
