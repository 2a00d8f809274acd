/*
 * Describes a table by name and schema, and, as a dispatcher, fills itself from a script's info
 * reply. onResult reads the item's single named values and its numbered attribute and input groups
 * into TableColumn and ParameterInfo entries. findColumn then searches the collected columns by
 * name or alias.
 */
package CaltaRia;

import java.util.List;
import java.util.Vector;

/**
 * A table of the database: its name and schema. As the RequestDispatcher of the operation
 * rsbGetInfo (ODataService), the table or action a script describes: its name, database, kind,
 * methods, description, columns and parameters.
 */
class TableInfo implements RequestDispatcher
{
    public String name;
    public String schema;
    public String tableName, databaseName, kind, methods, description;
    public List<TableColumn> columns = new Vector<TableColumn>();
    public Vector parameters = new Vector();

    public String getSchema()
    {
        return schema;
    }

    public void onResult(InvokeParams row) throws ExecException
    {
        // The row must be a LogRequestCallback, or the cast throws ClassCastException.
        ItemNode item = ((LogRequestCallback) row).getNode();
        tableName = name = item.getValue("name");
        databaseName = item.getValue("database");
        kind = item.getValue("kind");
        methods = item.getValue("methods");
        description = item.getValue("description");
        // Groups count from 1: when getValueCount gives 3, indexes 1, 2 and 3 each become one
        // column. Entries append to the existing lists, so a second onResult call adds to the
        // earlier columns and parameters rather than replacing them.
        for (int i = 1; i <= item.getValueCount("attr:name"); i++) {
            TableColumn column = new TableColumn();
            column.name = item.getValueAt("attr:name", i);
            column.dataType = item.getValueAt("attr:type", i);
            column.isKey = item.getValueAt("attr:key", i);
            column.description = item.getValueAt("attr:desc", i);
            column.size = item.getValueAt("attr:size", i);
            column.nullable = item.getValueAt("attr:nullable", i);
            columns.add(column);
        }
        for (int i = 1; i <= item.getValueCount("input:name"); i++) {
            ParameterInfo parameter = new ParameterInfo();
            parameter.name = item.getValueAt("input:name", i);
            parameter.description = item.getValueAt("input:desc", i);
            parameter.required = item.getValueAt("input:required", i);
            parameter.defaultValue = item.getValueAt("input:default", i);
            parameters.add(parameter);
        }
    }

    /** The column of that name (or alias), ignoring case when asked. */
    public TableColumn findColumn(String name, boolean ignoreCase)
    {
        for (TableColumn column : columns) {
            // The first column whose name or alias matches wins; with ignoreCase, "ID" finds a
            // column named "id". A null name throws NullPointerException.
            if (ignoreCase ? name.equalsIgnoreCase(column.name) || name.equalsIgnoreCase(column.alias) : name.equals(column.name) || name.equals(column.alias)) {
                return column;
            }
        }
        return null;
    }
}
