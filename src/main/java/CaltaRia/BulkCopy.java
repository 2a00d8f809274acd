/*
 * Holds a session, a target table and column mappings. write sends the INSERT BULK statement and
 * checks its answer. It then assembles the entire load in memory, sends it as one message and
 * checks for errors again. Each answer is closed before its errors are thrown.
 */
package CaltaRia;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Loads rows into a table with the TDS bulk load (MS-TDS 2.2.6.1): INSERT BULK names the table and
 * its columns, then a BULK LOAD message carries COLMETADATA, a ROW for each row and DONE. The
 * values go as nvarchar text, which the server converts to the columns' types.
 */
class BulkCopy
{
    private static final byte[] COLLATION = { 0x09, 0x04, (byte) 0xD0, 0x00, 0x34 };

    private final SynapseSession session;
    private TableReference table;
    private ColumnMapping[] mappings = new ColumnMapping[0];

    public BulkCopy(SynapseSession session)
    {
        this.session = session;
    }

    public void setTable(TableReference table)
    {
        this.table = table;
    }

    public void setColumnMappings(ColumnMapping[] mappings)
    {
        this.mappings = mappings;
    }

    public String getTableName()
    {
        // Gives schema.name when a schema is set, otherwise the bare name.
        return table.getSchema() == null ? table.getName() : table.getSchema() + "." + table.getName();
    }

    /**
     * The target columns, in the order of the values of a row.
     */
    public ColumnDefinition[] getColumns()
    {
        ColumnDefinition[] columns = new ColumnDefinition[mappings.length];
        for (int i = 0; i < mappings.length; i++)
            columns[i] = mappings[i].target;
        return columns;
    }

    public void write(TableReader reader) throws Exception
    {
        StringBuilder columns = new StringBuilder();
        // Every column is declared nvarchar(max) to match the text values sent below.
        for (ColumnDefinition column : reader.getColumns())
            columns.append(columns.length() > 0 ? ", " : "").append(column.getName()).append(" nvarchar(max)");
        BaseTokenReader answer = session.execute("INSERT BULK " + getTableName() + " (" + columns + ")");
        answer.close();
        SynapseSession.throwErrors(answer, 0, null);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int count = reader.getColumns().length;
        // Opens the column metadata, followed by the column count as two bytes, low byte first.
        out.write(0x81);
        out.write(count);
        out.write(count >> 8);
        for (ColumnDefinition column : reader.getColumns())
        {
            out.write(new byte[] { 0, 0, 0, 0, 0x09, 0, (byte) 0xE7, (byte) 0xFF, (byte) 0xFF }, 0, 9);
            out.write(COLLATION, 0, COLLATION.length);
            // The name goes as its length in characters in one byte, then two UTF-16LE bytes per
            // character.
            out.write(column.getName().length());
            out.write(column.getName().getBytes(StandardCharsets.UTF_16LE), 0, column.getName().length() * 2);
        }
        while (reader.next())
        {
            out.write(0xD1);
            for (int i = 0; i < count; i++)
            {
                Object value = reader.getValue(i);
                // Each value goes as the UTF-16LE text of its toString, in the PLP form that
                // ParameterFactory writes. A null value is passed as null.
                ParameterFactory.writePlp(out, value == null ? null : value.toString().getBytes(StandardCharsets.UTF_16LE));
            }
        }
        // The DONE token closes the load after the last row.
        out.write(new byte[] { (byte) 0xFD, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, 0, 13);
        answer = session.bulkLoad(out.toByteArray());
        answer.close();
        SynapseSession.throwErrors(answer, 0, null);
    }
}
