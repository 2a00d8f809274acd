/*
 * Rewrites the query of an AS clause in the rewrite context's session, storing any failure in the
 * list the caller passed in instead of throwing it.
 */
package CaltaRia;

import java.util.List;

/**
 * Rewrites the query of a view's AS clause with the connection's rewriters and records what
 * they throw.
 */
class ExceptionVisitor
{
    private final ExceptionVisitor parent;
    private final List<Exception> exceptions;

    public ExceptionVisitor(ExceptionVisitor parent, List<Exception> exceptions)
    {
        this.parent = parent;
        this.exceptions = exceptions;
    }

    public void visit(AsClause clause, RewriteContext context)
    {
        try
        {
            StatementRewriter.rewriteQuery(clause.getQuery(), context.session);
        }
        catch (Exception e)
        {
            // The caller's own list receives the failure, so it sees every one after the visits
            // and later clauses are still rewritten.
            exceptions.add(e);
        }
    }
}
