/*
 * Holds the rows a sub-query produced and acts as a constant operator: evaluating it returns
 * itself, and includes tests IN membership against the first column only.
 */
package CaltaRia;

import java.util.List;

/**
 * The rows a sub-query gave, as the value of its operator and the right side of IN.
 */
class SubqueryValues extends SqlValue implements Operator
{
    private final List<Object[]> rows;
    private final int columnCount;

    public SubqueryValues(List<Object[]> rows, int columnCount)
    {
        // The same list goes to the SqlValue super constructor and to the field, so both refer to
        // one object.
        super(rows);
        this.rows = rows;
        this.columnCount = columnCount;
    }

    /** Whether a row's first column equals the value */
    public boolean includes(SqlValue value)
    {
        // Compares only row[0] of each row through compareWith and stops at the first 0; an empty
        // row list gives false.
        for (Object[] row : rows)
        {
            if (new SqlValue(row[0]).compareWith(value) == 0)
                return true;
        }
        return false;
    }

    public List<Object[]> getRows()
    {
        return rows;
    }

    public int getColumnCount()
    {
        return columnCount;
    }

    /**
     * evaluate and evaluateAgain ignore the context and return this object, so the rows stay as
     * they were when built.
     */
    public Operator evaluate(EvalContext context)
    {
        return this;
    }

    public Operator evaluateAgain(EvalContext context)
    {
        return this;
    }

    /**
     * Equal only to itself; any other operator, even another instance with the same rows, compares
     * as -1.
     */
    public int compareTo(Operator op)
    {
        return op == this ? 0 : -1;
    }
}
