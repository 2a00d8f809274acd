/*
 * The mode and rewrite context are fixed at construction for subclasses to consult.
 */
package CaltaRia;

/**
 * Visits the parts of a view definition and hands those matchesNode takes to visitNode.
 */
abstract class BaseVisitor implements Visitor
{
    protected final Mode mode;
    protected final RewriteContext context;

    protected BaseVisitor(Mode mode, RewriteContext context)
    {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public boolean visit(Object node)
    {
        if (node instanceof ViewNode && matchesNode((ViewNode) node))
            visitNode((ViewNode) node);
        // Returning false keeps callers such as AsClause.visit from going into a node's children,
        // so only the node passed in is seen.
        return false;
    }

    protected abstract void visitNode(ViewNode node);

    protected abstract boolean matchesNode(ViewNode node);

    /** Whether the node is one the mode takes */
    protected boolean checkNode(ViewNode node)
    {
        return mode == Mode.ConcatFlatten && node instanceof AsClause;
    }
}
