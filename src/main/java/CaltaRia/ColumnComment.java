/*
 * Holds the comment text of one column with the schema, table and column names that locate it, all
 * fixed at construction.
 */
package CaltaRia;

/**
 * The comment of a column, read from its extended property.
 */
class ColumnComment
{
    public final String schemaName, tableName, columnName, comment;

    ColumnComment(String schemaName, String tableName, String columnName, String comment)
    {
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.columnName = columnName;
        this.comment = comment;
    }
}
