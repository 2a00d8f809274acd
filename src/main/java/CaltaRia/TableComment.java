/*
 * Holds a table's schema, name and comment text, all fixed at construction.
 */
package CaltaRia;

/**
 * The comment of a table, read from its extended property.
 */
class TableComment
{
    public final String schemaName, tableName, comment;

    TableComment(String schemaName, String tableName, String comment)
    {
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.comment = comment;
    }
}
