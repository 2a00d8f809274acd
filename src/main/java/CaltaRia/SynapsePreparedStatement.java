/*
 * Implements a JDBC prepared statement for a session-based connection. The setters only record
 * values in a list keyed by their 1-based index as a string. Each execute, and each addBatch,
 * rebuilds the values in marker order and passes them through ParameterBinder. execute then has
 * the factory declare the values and write one call into a byte buffer, sends it through the
 * session, and hands the reply to the inherited readResponse. executeQuery and executeUpdate run
 * execute and check which kind of result came back.
 */
package CaltaRia;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A prepared statement: each execution is an RPC call of sp_executesql with the statement, its ?
 * markers named @P1 .. @Pn, and the values set, each with its own TDS type.
 */
class SynapsePreparedStatement extends SynapseStatement implements PreparedStatement
{
    /**
     * Used twice per execution: declare turns the bound set into a declaration, and writeCall
     * writes that declaration with the SQL and values into the request bytes.
     */
    private final ParameterFactory factory = new ParameterFactory();
    /**
     * Parsed once from the rewritten SQL. Its marker count sets how many values bind collects, and
     * its text is what gets logged and sent on every execution and batch entry.
     */
    private final CommandStatement statement;
    /** The values set, named by their index */
    private final ParameterList params = new ParameterList();

    /**
     * The connection rewrites the SQL before it is parsed, so marker positions are counted on the
     * rewritten text. Anything the rewrite or parse throws escapes from the constructor.
     */
    SynapsePreparedStatement(SynapseConnection connection, SynapseSession session, String sql) throws SQLException
    {
        super(connection, session);
        this.statement = CommandStatement.of(connection.rewrite(sql));
    }

    /**
     * The statement whose parameters ParameterBinder binds.
     */
    CommandStatement getStatement()
    {
        return statement;
    }

    /**
     * The values of the statement's markers in order, bound by ParameterBinder; a marker with no
     * value set is an error. The values go in marker order, an unset marker as an empty name that
     * ParameterBinder does not bind, so its positional fallback cannot take another marker's value.
     */
    private ParameterSet bind() throws Exception
    {
        // Built fresh on every call, so params itself is never reordered or changed by binding.
        ParameterList given = new ParameterList();
        // Only indexes 1 to the marker count are looked up, so a value set at a higher index is
        // kept in params but never sent. With three markers and values set at 1 and 3, given
        // becomes [value 1, empty, value 3].
        for (int i = 1; i <= statement.getParameters().size(); i++)
        {
            Parameter p = ParameterLookup.find(params, String.valueOf(i));
            // The empty-named placeholder keeps each later value at its own marker's position
            // instead of shifting it down by one.
            given.add(p != null ? p : new Parameter(""));
        }
        ParameterSet set = new ParameterSet();
        // The binder's output is renumbered from 1 in the order returned, because set.size() + 1
        // grows by one each pass. The first value becomes 1, the next 2, and so on.
        for (Parameter p : new ParameterBinder().bind(this, given, new ConnectionSettings(connection.config)))
            set.set(set.size() + 1, p.getValue());
        return set;
    }

    @Override
    public boolean execute() throws SQLException
    {
        // The open check runs first, so a closed statement fails before the previous result is
        // discarded.
        checkOpen();
        // Any earlier result is closed before the new call, so only one reply is read at a time.
        closeResult();
        connection.log("Executing: " + statement.getSql());
        try
        {
            ParameterSet set = bind();
            // The whole call is assembled in memory before anything is sent. A failure while
            // binding or writing therefore sends nothing to the session.
            ByteArrayOutputStream call = new ByteArrayOutputStream();
            factory.writeCall(call, statement.getSql(), factory.declare(set), set);
            return readResponse(session.call(call.toByteArray()));
        }
        catch (SQLException e)
        {
            // An SQLException passes through untouched so its own state and message survive.
            throw e;
        }
        catch (ExecException e)
        {
            // A binding failure reported as ExecException gets state 07001, keeping its message
            // and cause.
            throw new SQLException(e.getMessage(), "07001", e);
        }
        catch (Exception e)
        {
            // Any other failure, including an I/O error from the session, gets state 08S01.
            throw new SQLException(e.getMessage(), "08S01", e);
        }
    }

    @Override
    public void addBatch() throws SQLException
    {
        checkOpen();
        try
        {
            // Binding happens now, so the queued entry holds the values as they stand at this
            // call. Later setObject calls replace entries in params, not in the set already handed
            // to the batch.
            batch().addParams(statement, bind());
        }
        catch (Exception e)
        {
            // Every failure here, including an SQLException, is wrapped with state HY000.
            throw new SQLException(e.getMessage(), "HY000", e);
        }
    }

    @Override
    public ResultSet executeQuery() throws SQLException
    {
        // execute returning false means no result set came back, which is reported as 07000.
        if (!execute())
            throw new SQLException("The statement did not return a result set.", "07000");
        return getResultSet();
    }

    @Override
    public int executeUpdate() throws SQLException
    {
        if (execute())
        {
            // The unexpected result is closed before throwing so it is not left open on the
            // statement.
            closeResult();
            throw new SQLException("The statement returned a result set.", "07000");
        }
        // Reads the count that readResponse stored in the inherited state.
        return getUpdateCount();
    }

    @Override
    public void clearParameters() throws SQLException
    {
        // Drops every stored value without checking that the statement is open. Executing
        // afterwards fails in bind until each marker is set again.
        params.clear();
    }

    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException
    {
        // Only the lower bound is checked. An index above the marker count is stored and later
        // ignored by bind.
        if (parameterIndex < 1)
            throw new SQLException("Parameter index " + parameterIndex + " is out of range.", "07009");
        // Removing the earlier value for this index first keeps one entry per index, so the lookup
        // in bind finds only the latest one.
        params.remove(ParameterLookup.find(params, String.valueOf(parameterIndex)));
        params.add(new Parameter(String.valueOf(parameterIndex), x));
    }

    /**
     * The target type is ignored, so the runtime class of x alone decides how the value is bound
     * and declared.
     */
    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException { setObject(parameterIndex, x); }
    /**
     * A null value is stored. The sqlType argument is dropped, so the binder sees no type for it.
     */
    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException { setObject(parameterIndex, null); }
    /**
     * The primitive is boxed, and from here on it takes the same path as setObject.
     */
    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException { setObject(parameterIndex, x); }
    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException { setObject(parameterIndex, x); }
    @Override
    public void setShort(int parameterIndex, short x) throws SQLException { setObject(parameterIndex, x); }
    @Override
    public void setInt(int parameterIndex, int x) throws SQLException { setObject(parameterIndex, x); }
    @Override
    public void setLong(int parameterIndex, long x) throws SQLException { setObject(parameterIndex, x); }
    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException { setObject(parameterIndex, x); }
    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException { setObject(parameterIndex, x); }
    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException { setObject(parameterIndex, x); }
    @Override
    public void setString(int parameterIndex, String x) throws SQLException { setObject(parameterIndex, x); }
    /**
     * Stored exactly like setString. Nothing here marks the value as national-character.
     */
    @Override
    public void setNString(int parameterIndex, String x) throws SQLException { setObject(parameterIndex, x); }
    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException { setObject(parameterIndex, x); }
    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException { setObject(parameterIndex, x); }
    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException { setObject(parameterIndex, x); }
    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException { setObject(parameterIndex, x); }

    // What the java.sql interface asks beyond the above is not supported.

    @Override
    public ResultSetMetaData getMetaData() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * No parameter description is produced, although the marker count is known from statement.
     */
    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setArray(int arg0, Array arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setAsciiStream(int arg0, InputStream arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setAsciiStream(int arg0, InputStream arg1, int arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setAsciiStream(int arg0, InputStream arg1, long arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setBinaryStream(int arg0, InputStream arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setBinaryStream(int arg0, InputStream arg1, int arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setBinaryStream(int arg0, InputStream arg1, long arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setBlob(int arg0, Blob arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setBlob(int arg0, InputStream arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setBlob(int arg0, InputStream arg1, long arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setCharacterStream(int arg0, Reader arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setCharacterStream(int arg0, Reader arg1, int arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setCharacterStream(int arg0, Reader arg1, long arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setClob(int arg0, Clob arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setClob(int arg0, Reader arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setClob(int arg0, Reader arg1, long arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The Calendar variants of setDate, setTime and setTimestamp fail, unlike the two-argument
     * forms that store the value.
     */
    @Override
    public void setDate(int arg0, Date arg1, Calendar arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setNCharacterStream(int arg0, Reader arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setNCharacterStream(int arg0, Reader arg1, long arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setNClob(int arg0, NClob arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setNClob(int arg0, Reader arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setNClob(int arg0, Reader arg1, long arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The typed-name form of setNull fails, while the two-argument setNull stores a null.
     */
    @Override
    public void setNull(int arg0, int arg1, String arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The scale-or-length form of setObject fails, while the three-argument form ignores its type
     * and stores the value.
     */
    @Override
    public void setObject(int arg0, Object arg1, int arg2, int arg3) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setRef(int arg0, Ref arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setRowId(int arg0, RowId arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setSQLXML(int arg0, SQLXML arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setTime(int arg0, Time arg1, Calendar arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setTimestamp(int arg0, Timestamp arg1, Calendar arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setURL(int arg0, URL arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Like the other unsupported setters, it throws before touching params, so earlier values stay
     * set.
     */
    @Override
    public void setUnicodeStream(int arg0, InputStream arg1, int arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
