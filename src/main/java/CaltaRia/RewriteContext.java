/*
 * Mutable state: a session and a clause type that starts as None.
 */
package CaltaRia;

/**
 * The state a rewrite carries into a nested query: the kind of clause it sits in, and the
 * connection's session.
 */
class RewriteContext
{
    public ExecutionSession session;
    public QueryClause clauseType = QueryClause.None;
}
