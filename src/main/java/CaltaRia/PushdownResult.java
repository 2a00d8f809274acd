/*
 * Holds the clause list of a condition. The first constructor makes a one-clause list with
 * ultimate set to false; the second keeps the caller's list itself, so later changes to that list
 * show through.
 */
package CaltaRia;

import java.util.ArrayList;
import java.util.List;

/**
 * The pushdown form of a condition: its clauses, ORed together by the source.
 */
class PushdownResult
{
    private final List<PushdownClause> clauses;

    public PushdownResult(boolean pushed, String sql, Boolean calculatedValue, ValuePropagationFilter filter)
    {
        clauses = new ArrayList<PushdownClause>();
        clauses.add(new PushdownClause(pushed, sql, calculatedValue, false, filter));
    }

    public PushdownResult(List<PushdownClause> clauses)
    {
        this.clauses = clauses;
    }

    public List<PushdownClause> getClauses()
    {
        return clauses;
    }
}
