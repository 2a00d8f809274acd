/*
 * The first node visited becomes the root. Each later SqlNode is handed to the rewriter, with the
 * shared context, and gets false back from visit.
 */
package CaltaRia;

import java.util.List;

/**
 * Hands each query nested in the visited one (sub-queries and derived tables) to the rewriter,
 * and records what it throws.
 */
class NestedQueryVisitor implements Visitor
{
    private final QueryRewriter rewriter;
    private final List<Exception> exceptions;
    private final RewriteContext context;
    private Object root;

    public NestedQueryVisitor(QueryRewriter rewriter, List<Exception> exceptions, RewriteContext context)
    {
        this.rewriter = rewriter;
        this.exceptions = exceptions;
        this.context = context;
    }

    @Override
    public boolean visit(Object node)
    {
        if (root == null)
            root = node;
        // The root and nodes that are not SqlNode get true; the root is never passed to the
        // rewriter here.
        if (node == root || !(node instanceof SqlNode))
            return true;
        try
        {
            rewriter.rewriteNode((SqlNode) node, context);
        }
        catch (Exception e)
        {
            // Failures go into the caller's list instead of escaping from visit.
            exceptions.add(e);
        }
        return false;
    }
}
