/*
 * Immutable holder of one row: the modified flag, the table's column metadata, the row's values in
 * a Vector, and the object the row came from.
 */
package CaltaRia;

import java.util.Vector;

/**
 * The values of one row under the columns of its table.
 */
class RowValues
{
    public final boolean modified;
    public final ColumnMetadata[] columns;
    public final Vector values;
    public final Object source;

    RowValues(boolean modified, ColumnMetadata[] columns, Vector values, Object source)
    {
        this.modified = modified;
        this.columns = columns;
        this.values = values;
        this.source = source;
    }
}
