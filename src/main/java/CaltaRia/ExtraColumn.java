/*
 * Wraps one column's metadata in a final field fixed at construction.
 */
package CaltaRia;

/**
 * A column a system table shows after its own ones.
 */
class ExtraColumn
{
    public final ColumnMetadata column;

    ExtraColumn(ColumnMetadata column)
    {
        this.column = column;
    }
}
