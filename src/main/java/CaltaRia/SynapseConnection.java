/*
 * Opens and owns one TDS session for a JDBC connection, either fresh or taken from a pool keyed by
 * server, login and database, and in close either shuts it or hands it back. The package-visible
 * answer and rewrite decide how SQL is handled: answer lets the driver reply itself to simple DUAL
 * queries, rewrite turns the caller's SQL into what is sent, and QueryPassthrough bypasses both.
 * Steps can append lines to the Logfile. Only auto-commit, statement creation, metadata and the
 * catalog name are supported, and the other java.sql calls throw.
 */
package CaltaRia;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Date;


/**
 * A connection: one TDS session, opened with the settings of the connection string, in
 * auto-commit mode.
 */
class SynapseConnection implements Connection, TdsConnection
{
    /**
     * Settings read for the connection's whole life, including on every log call.
     */
    final ConnectionConfig config;
    /**
     * The session every statement of this connection shares; final and set once in the
     * constructor, whether fresh or pooled.
     */
    final SynapseSession session;
    /** The pooled handle of the session when UseConnectionPooling is on */
    private PooledConnection pooled;
    /**
     * Set once by close and never cleared; checkOpen and isValid read it.
     */
    private boolean closed;

    SynapseConnection(ConnectionConfig config) throws SQLException
    {
        this.config = config;
        // Logged before connecting, so a failed connect still leaves a line; what toLogString
        // includes is decided by ConnectionConfig.
        log("Connecting with " + config.toLogString());
        // Only logged; nothing else in this class reads UseFIPSCompliantAPI.
        if (config.getBoolean("UseFIPSCompliantAPI"))
            log("Using FIPS compliant API.");
        try
        {
            // takePooled also stores the pooled handle, which close later uses to tell a pooled
            // session from a fresh one.
            session = config.getBoolean("UseConnectionPooling") ? takePooled(config) : new SynapseSession(config);
        }
        catch (SQLException e)
        {
            // SQLExceptions pass through unchanged after logging.
            log(e.getMessage());
            throw e;
        }
        catch (Exception e)
        {
            log(e.toString());
            // Any other failure becomes SQLState 08001 naming the target, e.g. Server=h and
            // Port=1433 give Could not connect to h:1433: followed by the cause's message.
            throw new SQLException("Could not connect to " + config.get("Server") + ":" + config.get("Port") + ": " + e.getMessage(), "08001", e);
        }
    }

    /**
     * Takes the session from the pool of the server, account and credentials; a new pooled
     * connection opens its session here.
     */
    private SynapseSession takePooled(ConnectionConfig config) throws Exception
    {
        // A handle whose session is null gets a new session below; one that already has a session
        // is reused as is.
        pooled = ConnectionPoolManager.getInstance().acquire(poolKey(config), true);
        if (pooled.session == null)
        {
            try
            {
                pooled.session = new SynapseSession(config);
            }
            catch (Exception e)
            {
                // A handle whose session failed to open is discarded rather than released, so it
                // does not go back to the pool without a session; the original exception then
                // reaches the constructor's catch.
                ConnectionPoolManager.getInstance().discard(pooled);
                throw e;
            }
        }
        else
            log("Reusing pooled connection " + pooled.getId() + ".");
        return pooled.session;
    }

    /**
     * The pool key: server, user and database, and the secrets a login takes.
     */
    static String poolKey(ConnectionConfig config) throws Exception
    {
        return ConnectionPoolManager.buildPoolKey("tds://" + config.get("Server") + ":" + config.get("Port"),
            config.get("User") + "/" + config.get("Database"), config.get("OAuthClientId"),
            config.get("Password") + ";" + config.get("OAuthClientSecret") + ";" + config.get("OAuthAccessToken"));
    }

    /**
     * Appends a line to the file the Logfile property names, if any.
     */
    void log(String line)
    {
        // Read on each call, so the named file is opened in append mode, written and closed once
        // per line.
        String logfile = config.get("Logfile");
        if (logfile == null || logfile.length() == 0)
            return;
        try (PrintWriter out = new PrintWriter(new FileWriter(logfile, true)))
        {
            // Each line starts with the Date's toString, then a space and the text.
            out.println(new Date() + " " + line);
        }
        catch (IOException e)
        {
            // A log that cannot be written does not stop the connection.
        }
    }

    /**
     * The driver's own answer to a query on DUAL (DualTableQuery), computed from the query, or null
     * when the server answers the SQL, as it does every statement with QueryPassthrough.
     */
    BaseTokenReader answer(String sql) throws SQLException
    {
        // With QueryPassthrough set, no statement is answered locally.
        if (config.getBoolean("QueryPassthrough"))
            return null;
        Object statement;
        try
        {
            statement = SqlTemplate.of(sql).getStatement();
        }
        catch (Exception e)
        {
            // SQL the parser cannot read is left for the server, which reports its own error.
            return null;
        }
        // Only a SELECT with a FROM clause goes further.
        if (!(statement instanceof SelectQuery) || ((SelectQuery) statement).getFrom() == null)
            return null;
        TableReference from = ((SelectQuery) statement).getFrom();
        // The FROM must be a single unqualified name with no join and no derived table, and
        // Platform.isSpecialTable must accept that name; anything else goes to the server.
        if (from.getQuery() != null || from.hasJoin() || from.getSchema() != null || !Platform.isSpecialTable(from.getName()))
            return null;
        try
        {
            // A fresh SessionContext per call: its executor plans the statement against this
            // connection, DualTableQuery runs the plan, and RowSourceReader exposes the rows as a
            // token reader.
            SessionContext context = new SessionContext(this);
            return new RowSourceReader(new DualTableQuery().execute(context, context.getExecutor().plan(this, new SqlTemplate(statement))));
        }
        catch (Exception e)
        {
            // Failures after parsing become SQLState 42000 with Platform.errorMessage's text, the
            // cause kept.
            throw new SQLException(Platform.errorMessage(e), "42000", e);
        }
    }

    /**
     * The SQL to send: as written when QueryPassthrough is set, else parsed, rewritten with this
     * connection's settings and checked (StatementRewriter).
     */
    String rewrite(String sql) throws SQLException
    {
        if (config.getBoolean("QueryPassthrough"))
            return sql;
        try
        {
            // A new ExecutionSession and ConnectionSettings are built from the shared session and
            // config on every call.
            return StatementRewriter.rewrite(sql, new ExecutionSession(session, new ConnectionSettings(config)));
        }
        catch (Exception e)
        {
            throw new SQLException(Platform.errorMessage(e), "42000", e);
        }
    }

    /**
     * Throws 08003 once close has run; only createStatement, prepareStatement and getMetaData call
     * it.
     */
    private void checkOpen() throws SQLException
    {
        if (closed)
            throw new SQLException("The connection is closed.", "08003");
    }

    @Override
    public Statement createStatement() throws SQLException
    {
        checkOpen();
        // Each statement gets this connection and the shared session; the connection keeps no list
        // of the statements it makes.
        return new SynapseStatement(this, session);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        checkOpen();
        // The SQL is handed to the statement as written; neither rewrite nor answer is called
        // here.
        return new SynapsePreparedStatement(this, session, sql);
    }

    @Override
    public void close() throws SQLException
    {
        // A second close does nothing.
        if (closed)
            return;
        // Marked closed before the session is touched, so the connection counts as closed even if
        // closing the session throws.
        closed = true;
        if (pooled != null)
        {
            // A session whose socket closed is not given back.
            if (session.isClosed())
                ConnectionPoolManager.getInstance().discard(pooled);
            else
                ConnectionPoolManager.getInstance().release(pooled);
            // A pooled session is never closed here; after release or discard the pool decides its
            // fate.
            return;
        }
        try
        {
            // A fresh session is closed outright; an IOException from it becomes SQLState 08006.
            session.close();
        }
        catch (IOException e)
        {
            throw new SQLException(e.getMessage(), "08006", e);
        }
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        return closed;
    }

    @Override
    public boolean isValid(int timeout) throws SQLException
    {
        // Reports only the closed flag; the timeout is not used and the server is not contacted.
        return !closed;
    }

    @Override
    public boolean getAutoCommit() throws SQLException
    {
        // Always true, in line with setAutoCommit, which accepts only true.
        return true;
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        // true is accepted and changes nothing; false throws.
        if (!autoCommit)
            throw new SQLFeatureNotSupportedException("Only auto-commit mode is supported.");
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        // No warnings are gathered, so the answer is always null, open or closed.
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException
    {
    }

    /**
     * The metadata of this connection, listed on its session.
     */
    @Override
    public DatabaseMetaData getMetaData() throws SQLException
    {
        // A new metadata object per call, each with its own ConnectionSettings.
        checkOpen();
        ConnectionSettings settings = new ConnectionSettings(config);
        SynapseDatabaseMetaData metadata = new SynapseDatabaseMetaData(settings, session, new ConnectionOptions(config));
        // The settings get the metadata only after it is built, because the metadata takes the
        // settings in its constructor; the two then refer to each other.
        settings.setMetadata(metadata);
        return new SynapseDriverMetaData(this, metadata, settings);
    }

    /** The database the connection was opened on */
    @Override
    public String getCatalog() throws SQLException
    {
        // Answers from the configuration without checking the closed flag, so it still works after
        // close.
        return config.get("Database");
    }

    // What the java.sql interface asks beyond the above is not supported.

    @Override
    public void abort(java.util.concurrent.Executor arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * commit and rollback throw like the rest, since the connection only runs in auto-commit mode.
     */
    @Override
    public void commit() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public Array createArrayOf(String arg0, Object[] arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public Blob createBlob() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public Clob createClob() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public NClob createNClob() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public SQLXML createSQLXML() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public Statement createStatement(int arg0, int arg1, int arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public Statement createStatement(int arg0, int arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public Struct createStruct(String arg0, Object[] arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public java.util.Properties getClientInfo() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public String getClientInfo(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getHoldability() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getNetworkTimeout() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public String getSchema() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getTransactionIsolation() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public java.util.Map<String, Class<?>> getTypeMap() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean isReadOnly() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean isWrapperFor(Class<?> arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public String nativeSQL(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public CallableStatement prepareCall(String arg0, int arg1, int arg2, int arg3) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public CallableStatement prepareCall(String arg0, int arg1, int arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public CallableStatement prepareCall(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public PreparedStatement prepareStatement(String arg0, int[] arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public PreparedStatement prepareStatement(String arg0, String[] arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public PreparedStatement prepareStatement(String arg0, int arg1, int arg2, int arg3) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public PreparedStatement prepareStatement(String arg0, int arg1, int arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public PreparedStatement prepareStatement(String arg0, int arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void releaseSavepoint(Savepoint arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void rollback() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void rollback(Savepoint arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setCatalog(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The two setClientInfo methods throw SQLClientInfoException because java.sql.Connection
     * declares only that exception for them.
     */
    @Override
    public void setClientInfo(String arg0, String arg1) throws SQLClientInfoException { throw new SQLClientInfoException(); }
    @Override
    public void setClientInfo(java.util.Properties arg0) throws SQLClientInfoException { throw new SQLClientInfoException(); }
    @Override
    public void setHoldability(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setNetworkTimeout(java.util.concurrent.Executor arg0, int arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setReadOnly(boolean arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public Savepoint setSavepoint() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public Savepoint setSavepoint(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setSchema(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setTransactionIsolation(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setTypeMap(java.util.Map<String, Class<?>> arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * unwrap and isWrapperFor throw as well, so callers cannot reach this class through the
     * java.sql wrapper calls.
     */
    @Override
    public <T> T unwrap(Class<T> arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
