/*
 * Collects rows for a DataTable, converting each value through the TypeMapper to its column's
 * definition before storing it.
 */
package CaltaRia;

import java.util.Vector;

/**
 * Builds a DataTable, each value turned into its column's type.
 */
class TableBuilder
{
    private final TypeMapper mapper;
    private final QueryOptions options;
    private ColumnDefinition[] columns = new ColumnDefinition[0];
    private final Vector<Vector> rows = new Vector<Vector>();

    public TableBuilder(TypeMapper mapper, QueryOptions options)
    {
        this.mapper = mapper;
        this.options = options;
    }

    public TableBuilder addRows(ColumnDefinition[] columns, Vector<Vector> rows)
    {
        // Each call replaces the columns but appends rows, so rows added earlier stay under the
        // new columns; values past the last column are dropped.
        this.columns = columns;
        for (Vector row : rows)
        {
            Vector<Object> values = new Vector<Object>();
            for (int i = 0; i < columns.length; i++)
                values.add(mapper.convert(row.get(i), columns[i]));
            this.rows.add(values);
        }
        return this;
    }

    public DataTable build()
    {
        // Without any addRows call, the table has no columns and no rows.
        return new DataTable(columns, rows);
    }
}
