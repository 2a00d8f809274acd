/*
 * Reads one identity column's schema, table and column names from the reader's current row; each
 * value is cast to String, so a non-string value throws ClassCastException.
 */
package CaltaRia;

/**
 * A row of the identity-column query: an identity column and its table.
 */
class ProcedureKeyRow
{
    public String schemaName, tableName, columnName;

    static ProcedureKeyRow read(BaseTokenReader reader) throws Exception
    {
        ProcedureKeyRow row = new ProcedureKeyRow();
        row.schemaName = (String) reader.getValueByName("TABLE_SCHEMA");
        row.tableName = (String) reader.getValueByName("TABLE_NAME");
        row.columnName = (String) reader.getValueByName("COLUMN_NAME");
        return row;
    }
}
