/*
 * Keeps a table's columns in the order they were added.
 */
package CaltaRia;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of a table.
 */
class TableMetadata
{
    private final List<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();

    public TableMetadata()
    {
    }

    public TableMetadata(ColumnMetadata[] columns)
    {
        for (ColumnMetadata column : columns)
            addColumn(column);
    }

    public ColumnMetadata[] getColumns()
    {
        // Returns a fresh array on each call, so changing it leaves the list unchanged.
        return columns.toArray(new ColumnMetadata[columns.size()]);
    }

    public void addColumn(ColumnMetadata column)
    {
        columns.add(column);
    }
}
