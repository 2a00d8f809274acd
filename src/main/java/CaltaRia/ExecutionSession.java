/*
 * Wraps a SynapseSession and its settings for the rewriters. getColumnTypes asks the server for
 * each table's columns with a query that returns no rows, and maps each table to a FormatInfo of
 * its column names and types.
 */
package CaltaRia;

import java.util.Hashtable;

/**
 * What a rewrite may ask of the connection: its settings, and the column types of tables, read
 * from the server.
 */
class ExecutionSession
{
    private final SynapseSession session;
    private final ConnectionSettings settings;

    ExecutionSession(SynapseSession session, ConnectionSettings settings)
    {
        this.session = session;
        this.settings = settings;
    }

    public ConnectionSettings getSettings()
    {
        return settings;
    }

    /**
     * The column types of the named tables of the resolver, by table name in lower case. A table
     * the server does not describe is left out.
     */
    public Hashtable<String, FormatInfo> getColumnTypes(TableResolver resolver)
    {
        Hashtable<String, FormatInfo> types = new Hashtable<String, FormatInfo>();
        for (TableReference table : resolver.getTables())
        {
            // A table with no name gets no entry.
            if (table.getName() == null)
                continue;
            try
            {
                // TOP 0 returns the column metadata with no rows; the name is rebuilt from its
                // catalog, schema and name only.
                BaseTokenReader reader = session.execute("SELECT TOP 0 * FROM " + new ExpressionRenderer().render(new TableReference(table.getCatalog(), table.getSchema(), table.getName(), null)));
                ColumnSpec[] columns = reader.getColumns();
                // Columns are read before the reader is closed, and any errors the server sent are
                // raised only after closing, so a reader whose errors are thrown has already been
                // closed.
                reader.close();
                SynapseSession.throwErrors(reader, 0, null);
                SynapseResultSetMetaData meta = new SynapseResultSetMetaData(columns);
                FormatInfo info = new FormatInfo();
                // Metadata positions start at 1, as in JDBC.
                for (int i = 1; i <= columns.length; i++)
                    info.setType(meta.getColumnName(i), meta.getColumnType(i));
                // Keys are lower case, so dbo.Orders and sales.orders share the key "orders" and
                // the later table overwrites the earlier one.
                types.put(table.getName().toLowerCase(), info);
            }
            catch (Exception e)
            {
                // A table that cannot be described has no types; its values stay as written.
            }
        }
        return types;
    }
}
