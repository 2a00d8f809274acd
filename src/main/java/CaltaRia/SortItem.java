/*
 * Pairs one ORDER BY expression with its direction. Its column name and its only child both come
 * from that expression, so a walk over the tree reaches it, and setValue swaps the expression
 * while keeping the direction.
 */
package CaltaRia;

/**
 * An item of ORDER BY.
 */
class SortItem extends Expression
{
    private Expression value;
    private final boolean descending;

    public SortItem(Expression value, boolean descending)
    {
        this.value = value;
        this.descending = descending;
    }

    public Expression getValue()
    {
        return value;
    }

    public void setValue(Expression value)
    {
        this.value = value;
    }

    @Override
    public String getColumnName()
    {
        return value.getColumnName();
    }

    public boolean isDescending()
    {
        return descending;
    }

    @Override
    protected Object[] getChildren()
    {
        return new Object[] { value };
    }
}
