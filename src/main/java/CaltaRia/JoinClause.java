/*
 * Holds one join of a FROM clause, its type, table and ON condition, fixed at construction and
 * read through getters.
 */
package CaltaRia;

/**
 * A join to the next table: its type (INNER, LEFT, RIGHT, FULL, CROSS or "," for a list), the
 * table and the ON condition (null for CROSS and ",").
 */
class JoinClause
{
    private final String type;
    private final TableReference table;
    /**
     * Null for CROSS and "," joins, which have no ON condition.
     */
    private final Expression condition;

    public JoinClause(String type, TableReference table, Expression condition)
    {
        this.type = type;
        this.table = table;
        this.condition = condition;
    }

    public String getType()
    {
        return type;
    }

    public TableReference getTable()
    {
        return table;
    }

    public Expression getCondition()
    {
        return condition;
    }
}
