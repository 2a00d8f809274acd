/*
 * Builds one primary-key row from the reader's current row, looking each value up by column name.
 */
package CaltaRia;

/**
 * A row of sp_pkeys: a column of a table's primary key, its place in the key and the key's name.
 */
class PrimaryKeyRow
{
    public String schemaName, tableName, columnName;
    public String pkName;
    public int keySeq;

    static PrimaryKeyRow read(BaseTokenReader reader) throws Exception
    {
        PrimaryKeyRow row = new PrimaryKeyRow();
        row.schemaName = (String) reader.getValueByName("TABLE_OWNER");
        row.tableName = (String) reader.getValueByName("TABLE_NAME");
        row.columnName = (String) reader.getValueByName("COLUMN_NAME");
        // KEY_SEQ may arrive as any Number type and is narrowed to int; a null value there throws
        // NullPointerException.
        row.keySeq = ((Number) reader.getValueByName("KEY_SEQ")).intValue();
        row.pkName = (String) reader.getValueByName("PK_NAME");
        return row;
    }
}
