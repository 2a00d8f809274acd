/*
 * Groups a connection and a parsed statement for Executor, together with QueryOptions made fresh
 * for each plan. A SELECT statement is stored in options.query at construction; any other kind of
 * statement leaves it unset.
 */
package CaltaRia;

import java.sql.Connection;

/**
 * A statement ready to run: the connection, the parsed statement and how its rows are read.
 */
class ExecPlan
{
    private final Connection connection;
    private final SqlTemplate template;
    private final QueryOptions options = new QueryOptions();

    public ExecPlan(Connection connection, SqlTemplate template)
    {
        this.connection = connection;
        this.template = template;
        if (template.getStatement() instanceof SelectQuery)
            options.query = (SelectQuery) template.getStatement();
    }

    public Connection getConnection()
    {
        return connection;
    }

    public SqlTemplate getTemplate()
    {
        return template;
    }

    public QueryOptions getOptions()
    {
        return options;
    }
}
