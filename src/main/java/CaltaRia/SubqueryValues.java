package CaltaRia;

import java.util.List;

/**
 * The rows a sub-query gave, as the value of its operator.
 */
class SubqueryValues implements Operator
{
    private final List<Object[]> rows;
    private final int columnCount;

    public SubqueryValues(List<Object[]> rows, int columnCount)
    {
        this.rows = rows;
        this.columnCount = columnCount;
    }

    public List<Object[]> getRows()
    {
        return rows;
    }

    public int getColumnCount()
    {
        return columnCount;
    }

    public Operator evaluate(EvalContext context)
    {
        return this;
    }

    public Operator evaluateAgain(EvalContext context)
    {
        return this;
    }

    public int compareTo(Operator op)
    {
        return op == this ? 0 : -1;
    }
}
