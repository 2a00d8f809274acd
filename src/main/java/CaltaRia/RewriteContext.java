package CaltaRia;

/**
 * The state a rewrite carries into a nested query: the kind of clause it sits in, and the
 * connection's settings.
 */
class RewriteContext
{
    public ConnectionSettings settings;
    public QueryClause clauseType = QueryClause.None;
}
