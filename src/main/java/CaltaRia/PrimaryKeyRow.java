package CaltaRia;

/**
 * A row of sp_pkeys: a column of a table's primary key and the key's name.
 */
class PrimaryKeyRow
{
    public String columnName;
    public String pkName;

    static PrimaryKeyRow read(BaseTokenReader reader) throws Exception
    {
        PrimaryKeyRow row = new PrimaryKeyRow();
        row.columnName = (String) reader.getValueByName("COLUMN_NAME");
        row.pkName = (String) reader.getValueByName("PK_NAME");
        return row;
    }
}
