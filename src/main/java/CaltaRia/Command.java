/*
 * Holds the SQL template of a system-table query and hands it back unchanged through getQuery.
 */
package CaltaRia;

/**
 * A query on a system table, such as SELECT * FROM sys_foreignkeys WHERE TableName = @TableName:
 * its conditions filter the rows.
 */
class Command
{
    private final SqlTemplate query;

    Command(SqlTemplate query)
    {
        this.query = query;
    }

    public SqlTemplate getQuery()
    {
        return query;
    }
}
