/*
 * Captures one INFORMATION_SCHEMA.COLUMNS row by reading five named values from a token reader,
 * then answers lookups only when all four name parts match.
 */
package CaltaRia;

/**
 * A row of INFORMATION_SCHEMA.COLUMNS: a column and its DATA_TYPE.
 */
class ColumnTypeRow
{
    private String catalog, schema, table, column, dataType;

    static ColumnTypeRow read(BaseTokenReader reader) throws Exception
    {
        ColumnTypeRow row = new ColumnTypeRow();
        // Each value is cast to String, so a non-text value in any of these columns throws
        // ClassCastException.
        row.catalog = (String) reader.getValueByName("TABLE_CATALOG");
        row.schema = (String) reader.getValueByName("TABLE_SCHEMA");
        row.table = (String) reader.getValueByName("TABLE_NAME");
        row.column = (String) reader.getValueByName("COLUMN_NAME");
        row.dataType = (String) reader.getValueByName("DATA_TYPE");
        return row;
    }

    /**
     * The data type when this row is the named column (names compared ignoring case), else null.
     */
    public String resolve(String catalog, String schema, String table, String column)
    {
        if (Texts.same(this.catalog, catalog) && Texts.same(this.schema, schema) && Texts.same(this.table, table) && Texts.same(this.column, column))
            return dataType;
        return null;
    }
}
