/*
 * Holds rows in memory as a Vector of Vectors next to their column definitions, read by row index
 * and then column index.
 */
package CaltaRia;

import java.util.Vector;

/**
 * Rows of values in memory, under their columns.
 */
class DataTable
{
    private final ColumnDefinition[] columns;
    private final Vector<Vector> rows;

    public DataTable(ColumnDefinition[] columns, Vector<Vector> rows)
    {
        this.columns = columns;
        this.rows = rows;
    }

    public ColumnDefinition[] getColumns()
    {
        return columns;
    }

    public int getRowCount()
    {
        return rows.size();
    }

    public Object getValue(int row, int column)
    {
        // An index outside either vector throws ArrayIndexOutOfBoundsException from Vector.
        return rows.get(row).get(column);
    }
}
