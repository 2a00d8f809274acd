/*
 * Base of query rewriters: rewriteNode rewrites one SqlNode under a RewriteContext, and each
 * rewriter holds its parent and the error list it adds to.
 */
package CaltaRia;

import java.util.List;

/**
 * Rewrites whole queries; the errors it meets go to a list shared with its parent.
 */
abstract class QueryRewriter
{
    protected final QueryRewriter parent;
    protected final List<Exception> exceptions;

    protected QueryRewriter(QueryRewriter parent, List<Exception> exceptions)
    {
        this.parent = parent;
        this.exceptions = exceptions;
    }

    public abstract void rewriteNode(SqlNode node, RewriteContext context) throws Exception;
}
