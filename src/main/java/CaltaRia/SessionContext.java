/*
 * Bundles a JDBC connection with a FunctionSelector built from it and an Executor that the context
 * creates for itself, so every query run through one context shares that executor.
 */
package CaltaRia;

import java.sql.Connection;

/**
 * The connection a query the driver evaluates runs for, with its functions and the executor of
 * the statements it sends on to the server.
 */
class SessionContext
{
    private final Connection connection;
    private final FunctionSelector functions;
    private final Executor executor = new Executor();

    public SessionContext(Connection connection)
    {
        this.connection = connection;
        this.functions = new FunctionSelector(connection);
    }

    public Connection getSession()
    {
        return connection;
    }

    public FunctionSelector getFunctions()
    {
        return functions;
    }

    public Executor getExecutor()
    {
        return executor;
    }
}
