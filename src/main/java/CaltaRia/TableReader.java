/*
 * Walks a DataTable's rows in order, starting at the row the options name.
 */
package CaltaRia;

/**
 * Reads a DataTable row by row, from the options' first row on.
 */
class TableReader
{
    private final DataTable table;
    private int row;

    public TableReader(DataTable table, QueryOptions options)
    {
        this.table = table;
        // Starts one before the offset so the first next() lands on it: rowOffset 0 sets row to
        // -1, and next() moves to row 0.
        this.row = options.rowOffset - 1;
    }

    public ColumnDefinition[] getColumns()
    {
        return table.getColumns();
    }

    public boolean next()
    {
        return ++row < table.getRowCount();
    }

    public Object getValue(int column)
    {
        return table.getValue(row, column);
    }
}
