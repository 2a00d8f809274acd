/*
 * listTables returns column metadata for a catalog and schema and table name patterns.
 */
package CaltaRia;

/**
 * Where the columns of tables are listed from.
 */
interface MetadataSource
{
    ColumnMetadata[] listTables(String catalogName, String schemaNamePattern, String tableNamePattern) throws Exception;
}
