/*
 * Holds the state of building a query's conditions for the source: whether the rows are complete,
 * which clauses are left to the driver, and a pushdown mode for each condition node.
 */
package CaltaRia;

import java.util.HashMap;
import java.util.Map;

/**
 * The state of building a query's conditions for the source: whether the rows are complete,
 * which clauses are left to the driver, and how each condition node may be pushed down.
 */
class EvaluationContext
{
    private boolean complete;
    private final Map<QueryClause, Boolean> excluded = new HashMap<QueryClause, Boolean>();
    private final Map<Object, PushdownMode> modes = new HashMap<Object, PushdownMode>();

    public boolean isComplete()
    {
        return complete;
    }

    /** TRUE when the clause is left to the driver */
    public Boolean getClauseState(QueryClause clause)
    {
        // Null when the clause was never recorded.
        return excluded.get(clause);
    }

    public void setPushdownMode(Object node, PushdownMode mode)
    {
        // Nodes are keyed by equals and hashCode; setting a mode again for the same node replaces
        // the old one.
        modes.put(node, mode);
    }

    /** The pushdown mode of a condition node, or null */
    public Object getPushdownMode(Object node)
    {
        return modes.get(node);
    }
}
