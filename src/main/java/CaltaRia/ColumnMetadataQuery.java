/*
 * Asks a MetadataSource for column descriptions once, through forTable, and keeps whatever array
 * listTables returns; getColumns hands back that same array, not a copy, so a change to it is seen
 * by every caller.
 */
package CaltaRia;

/**
 * The columns of the tables that a catalog, schema and table name select, listed by a source.
 */
final class ColumnMetadataQuery
{
    private final ColumnMetadata[] columns;

    private ColumnMetadataQuery(ColumnMetadata[] columns)
    {
        this.columns = columns;
    }

    static ColumnMetadataQuery forTable(MetadataSource source, String catalog, String schema, String table) throws Exception
    {
        return new ColumnMetadataQuery(source.listTables(catalog, schema, table));
    }

    public ColumnMetadata[] getColumns()
    {
        return columns;
    }
}
