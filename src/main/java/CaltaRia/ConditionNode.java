/*
 * Lets the query engine ask a WHERE-tree node about its shape, source table and subqueries, and
 * prepare it against an execution context.
 */
package CaltaRia;

/**
 * A node of a WHERE condition tree.
 */
interface ConditionNode extends SchemaNode
{
    boolean isComparison();

    /** Whether rows are matched by the driver even where the condition could go to the source */
    boolean isForceMatch();

    QuerySource getQuerySource();

    boolean hasSubquery();

    void prepare(ExecutionContext context) throws Exception;

    /** The table the condition reads, or null */
    String getSourceName();
}
