/*
 * Wraps a column spec array and keeps its length as count; the array is shared, not copied.
 */
package CaltaRia;

/**
 * The columns of the current result.
 */
class ColumnSet
{
    public final ColumnSpec[] specs;
    public final int count;

    public ColumnSet(ColumnSpec[] specs)
    {
        this.specs = specs;
        // specs must not be null, because its length is read here.
        this.count = specs.length;
    }
}
