/*
 * plan only pairs a connection with a statement. execute prepares the statement's SQL text, binds
 * each parameter value by position, runs it as an update or a query, and hands the statement,
 * result set, offset and filter to Result.
 */
package CaltaRia;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Plans a statement and runs it on the server, its ? markers bound to the parameters in order.
 */
class Executor
{
    public ExecPlan plan(Connection session, SqlTemplate template)
    {
        return new ExecPlan(session, template);
    }

    /** Runs the plan from the row offset on; the filter, if any, decides which rows are kept */
    public Result execute(ExecPlan plan, ParameterList parameters, int offset, boolean update, RowFilter filter, Object listener) throws Exception
    {
        PreparedStatement statement = plan.getConnection().prepareStatement(plan.getTemplate().toSql());
        // JDBC positions start at 1, so parameter 0 binds the first ? marker.
        for (int i = 0; i < parameters.size(); i++)
            statement.setObject(i + 1, parameters.get(i).getValue());
        if (update)
        {
            statement.executeUpdate();
            // An update has no result set, so Result receives null for it.
            return new Result(statement, null, offset, filter);
        }
        return new Result(statement, statement.executeQuery(), offset, filter);
    }
}
