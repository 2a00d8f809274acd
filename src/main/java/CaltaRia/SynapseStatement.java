/*
 * Carries out JDBC statements on one session: plain SQL, queries, updates and a batch of SQL
 * strings. execute rewrites the SQL through the connection and gets a token reader either from the
 * connection or by sending the batch. readResponse then turns that reader into a result set or an
 * update count. At most one result is open at a time, because each new execute first closes the
 * previous one and getMoreResults replaces it with the next result set of the same response.
 * Batched SQL collects in a BatchOperation that is made on first use and dropped when the batch
 * runs or is cleared.
 */
package CaltaRia;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;


/**
 * Runs SQL as a TDS batch. A batch's first result is its result set, or the count of the rows
 * its statements changed; getMoreResults hands on its later result sets.
 */
class SynapseStatement implements Statement
{
    final SynapseConnection connection;
    final SynapseSession session;
    /**
     * The open result set, or null when the last execution gave an update count or nothing.
     */
    private SynapseResultSet result;
    /** What addBatch added, made on the first */
    private BatchOperation batch;
    /**
     * -1 means no update count is current, as JDBC expects when the current result is a result set
     * or no results remain.
     */
    private int updateCount = -1;
    private boolean closed;

    SynapseStatement(SynapseConnection connection, SynapseSession session)
    {
        this.connection = connection;
        this.session = session;
    }

    @Override
    public boolean execute(String sql) throws SQLException
    {
        checkOpen();
        // The previous result is closed and the update count cleared before the new SQL runs.
        closeResult();
        sql = connection.rewrite(sql);
        connection.log("Executing: " + sql);
        try
        {
            // When the connection gives a reader for this SQL, that reader is used and nothing
            // goes to the session; otherwise the SQL is sent as a batch.
            BaseTokenReader answer = connection.answer(sql);
            return readResponse(answer != null ? answer : session.execute(sql));
        }
        catch (SQLException e)
        {
            // SQL errors pass through unchanged; any other failure, I/O included, becomes SQLSTATE
            // 08S01.
            throw e;
        }
        catch (Exception e)
        {
            throw new SQLException(e.getMessage(), "08S01", e);
        }
    }

    /**
     * Takes the response of a batch or call: its first result set, else the rows it changed.
     */
    boolean readResponse(BaseTokenReader reader) throws Exception
    {
        // A response with columns becomes a result set that reads on from the same reader, so the
        // reader is not closed here; errors among the tokens read so far are checked first.
        if (reader.getColumns().length > 0)
        {
            SynapseSession.throwErrors(reader, 0, null);
            result = new SynapseResultSet(this, reader);
            return true;
        }
        // With no columns the reader is closed first, and only then are its errors checked and its
        // row count read.
        reader.close();
        SynapseSession.throwErrors(reader, 0, null);
        // The done tokens' counts add up to the rows the batch changed.
        updateCount = (int) reader.getRowsAffected();
        return false;
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException
    {
        // The SQL has already been sent when this throws with SQLSTATE 07000.
        if (!execute(sql))
            throw new SQLException("The statement did not return a result set.", "07000");
        return result;
    }

    @Override
    public int executeUpdate(String sql) throws SQLException
    {
        if (execute(sql))
        {
            // The unwanted result is closed before the throw, so the statement holds no open
            // result afterwards.
            closeResult();
            throw new SQLException("The statement returned a result set.", "07000");
        }
        return updateCount;
    }

    BatchOperation batch()
    {
        // Made on first use with this connection's settings; clearBatch and executeBatch drop it,
        // so the next batch starts empty.
        if (batch == null)
            batch = new BatchOperation(connection, new ParameterFactory(), session, new ConnectionOptions(connection.config));
        return batch;
    }

    @Override
    public void addBatch(String sql) throws SQLException
    {
        checkOpen();
        try
        {
            // Each SQL string is rewritten by the connection when it is added, not when the batch
            // runs.
            batch().addSql(new RawStatement(new StatementReader(connection.rewrite(sql))));
        }
        catch (SQLException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
    }

    @Override
    public void clearBatch() throws SQLException
    {
        // Dropping the object discards what was added; nothing is sent.
        batch = null;
    }

    /**
     * Runs the batch and clears it. The items that failed count as EXECUTE_FAILED, and their
     * errors come in a BatchUpdateException.
     */
    @Override
    public int[] executeBatch() throws SQLException
    {
        checkOpen();
        closeResult();
        // With nothing added, batch() makes an empty operation and that is what runs. The field is
        // cleared before running, so the batch is gone even if the run throws.
        BatchOperation items = batch();
        batch = null;
        BatchUpdateException errors = null;
        int[] counts;
        try
        {
            connection.log("Executing a batch of " + items.getSize() + ".");
            counts = items.execute();
        }
        catch (Exception e)
        {
            // Only a failure of the whole run ends up here, as 08S01; failures of single items are
            // read afterwards through getError.
            throw new SQLException(e.getMessage(), "08S01", e);
        }
        for (int i = 0; i < counts.length; i++)
        {
            // Items that failed report EXECUTE_FAILED, which is -3, in place of their count.
            if (items.getError(i) != null)
                counts[i] = EXECUTE_FAILED;
        }
        // The exception copies the counts, so it is made once every failed item is marked.
        for (int i = 0; i < counts.length; i++)
        {
            if (items.getError(i) != null)
            {
                // The exception takes the first failed item's message, and every failed item, the
                // first included, is chained in order. With items 2 and 4 failing out of 4, counts
                // reads [n, -3, m, -3] and the message starts "Batch item 2:".
                SQLException error = new SQLException("Batch item " + (i + 1) + ": " + items.getError(i).getMessage(), "HY000", items.getError(i));
                if (errors == null)
                    errors = new BatchUpdateException(error.getMessage(), "HY000", counts);
                errors.setNextException(error);
            }
        }
        if (errors != null)
            throw errors;
        return counts;
    }

    void checkOpen() throws SQLException
    {
        if (closed)
            throw new SQLException("The statement is closed.", "HY010");
    }

    void closeResult() throws SQLException
    {
        // With no open result only the update count is reset; either way both fields end cleared.
        if (result != null)
            result.close();
        result = null;
        updateCount = -1;
    }

    @Override
    public ResultSet getResultSet() throws SQLException
    {
        return result;
    }

    @Override
    public int getUpdateCount() throws SQLException
    {
        return updateCount;
    }

    @Override
    public boolean getMoreResults() throws SQLException
    {
        SynapseResultSet next;
        try
        {
            // The next result is taken before closeResult runs, since closeResult closes the
            // result that nextResult is asked on.
            next = result == null ? null : result.nextResult();
        }
        catch (SQLException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new SQLException(e.getMessage(), "08S01", e);
        }
        // With no next result this leaves result null and the update count -1, JDBC's sign that no
        // results remain; this method never sets an update count.
        closeResult();
        result = next;
        return next != null;
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        return connection;
    }

    @Override
    public void close() throws SQLException
    {
        // The open result is closed first; a second close finds no result and only sets the fields
        // again.
        closeResult();
        closed = true;
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        return closed;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        // No warnings are ever kept, so this always returns null and clearWarnings has nothing to
        // clear.
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException
    {
    }

    // What the java.sql interface asks beyond the above is not supported.

    @Override
    public void cancel() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void closeOnCompletion() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean execute(String arg0, int[] arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean execute(String arg0, String[] arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean execute(String arg0, int arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int executeUpdate(String arg0, int[] arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int executeUpdate(String arg0, String[] arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int executeUpdate(String arg0, int arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getFetchDirection() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getFetchSize() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public ResultSet getGeneratedKeys() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getMaxFieldSize() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getMaxRows() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean getMoreResults(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getQueryTimeout() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getResultSetConcurrency() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getResultSetHoldability() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getResultSetType() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean isCloseOnCompletion() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean isPoolable() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean isWrapperFor(Class<?> arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setCursorName(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setEscapeProcessing(boolean arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setFetchDirection(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setFetchSize(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setMaxFieldSize(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setMaxRows(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setPoolable(boolean arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setQueryTimeout(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public <T> T unwrap(Class<T> arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
