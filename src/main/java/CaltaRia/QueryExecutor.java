/*
 * Holds a session and SQL text; execute runs the text and checks the reader for server errors
 * before returning it.
 */
package CaltaRia;

/**
 * Runs one SQL batch on a session and hands back its reader, at the columns of its first result;
 * an error of the server is thrown. The options are those of the connection.
 */
final class QueryExecutor
{
    private final SynapseSession session;
    private final String sql;

    QueryExecutor(SynapseSession session, ConnectionOptions options, String sql)
    {
        this.session = session;
        this.sql = sql;
    }

    public BaseTokenReader execute() throws Exception
    {
        // Errors are checked before the reader is returned, so callers only receive a reader that
        // passed throwErrors.
        BaseTokenReader reader = session.execute(sql);
        SynapseSession.throwErrors(reader, 0, "42000");
        return reader;
    }
}
