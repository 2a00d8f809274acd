/*
 * Builds a DataTable from ColumnInfo and InvokeParams: definitions turns each ColumnInfo into a
 * ColumnDefinition, values reads each record by column name, and both results go to the super
 * constructor.
 */
package CaltaRia;

import java.util.List;
import java.util.Vector;

/**
 * A table of rows given as records (InvokeParams): each row holds the values of the record under
 * the names of the columns, null for a name the record does not have. The source the rows were
 * listed from is not kept.
 */
class RowListTable extends DataTable
{
    public RowListTable(Object source, List<InvokeParams> rows, ColumnInfo[] columns)
    {
        // Both helpers are static because they run before the super constructor; the column array
        // sets the order of definitions and values alike.
        super(definitions(columns), values(rows, columns));
    }

    private static ColumnDefinition[] definitions(ColumnInfo[] columns)
    {
        ColumnDefinition[] definitions = new ColumnDefinition[columns.length];
        for (int i = 0; i < columns.length; i++)
        {
            // Only name, type name, precision and scale are copied; the other ColumnDefinition
            // fields keep their defaults.
            definitions[i] = new ColumnDefinition();
            definitions[i].name = columns[i].getColumnName();
            definitions[i].typeName = columns[i].getTypeName();
            definitions[i].precision = columns[i].getPrecision();
            definitions[i].scale = columns[i].getScale();
        }
        return definitions;
    }

    private static Vector<Vector> values(List<InvokeParams> rows, ColumnInfo[] columns)
    {
        Vector<Vector> values = new Vector<Vector>();
        for (InvokeParams row : rows)
        {
            Vector<Object> value = new Vector<Object>();
            for (ColumnInfo column : columns)
                value.add(row.getValue(column.getColumnName()));
            values.add(value);
        }
        return values;
    }
}
