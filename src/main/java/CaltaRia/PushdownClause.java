/*
 * An immutable record of one pushdown clause, with every field stored as given.
 */
package CaltaRia;

/**
 * One condition of the SQL sent to the source: whether it went, its text, its result when the
 * driver knows it already, whether it is final, and the filter it hands on to joined tables.
 */
class PushdownClause
{
    public final boolean pushed;
    public final String sql;
    /**
     * Boxed, so null can mean that no result is known, beside TRUE and FALSE.
     */
    public final Boolean calculatedValue;
    /**
     * PushdownResult's single-clause constructor always sets this to false.
     */
    public final boolean ultimate;
    public final ValuePropagationFilter filter;

    public PushdownClause(boolean pushed, String sql, Boolean calculatedValue, boolean ultimate, ValuePropagationFilter filter)
    {
        this.pushed = pushed;
        this.sql = sql;
        this.calculatedValue = calculatedValue;
        this.ultimate = ultimate;
        this.filter = filter;
    }
}
