/*
 * Serves one query result through JDBC's ResultSet, either pulling rows one at a time from a
 * BaseTokenReader as the server response arrives, or walking a list of Object arrays held in
 * memory. Every getter goes through getObject, which checks that a row is current and the index is
 * in range, takes the raw value from whichever source is active, and records whether it was null
 * for wasNull. The typed getters convert from that raw value, numbers by way of getBigDecimal and
 * dates and times by way of getTimestamp. next must return true before any getter works, and
 * nextResult hands the shared reader on to a new result set for the batch's next statement.
 */
package CaltaRia;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;


/**
 * A forward-only, read-only result read row by row from the token reader, or from rows in memory
 * (the metadata listings).
 */
class SynapseResultSet implements ResultSet
{
    /**
     * The statement handed back by getStatement; it is null for an in-memory result.
     */
    private final SynapseStatement statement;
    /**
     * Source of the streamed rows and their values; null for an in-memory result, which is also
     * why close and nextResult test for it.
     */
    private final BaseTokenReader reader;
    /**
     * Built once from the column specs; its column count bounds every index check in getObject and
     * the label search in findColumn.
     */
    private final SynapseResultSetMetaData metaData;
    /**
     * Set by close and by nextResult; once set, next throws, while getters still rely on onRow
     * alone.
     */
    private boolean closed;
    /**
     * True only while the latest call to next returned true; getObject refuses to read when it is
     * false, so a fresh result set and one past its last row both report 24000.
     */
    private boolean onRow;
    /**
     * Overwritten by each successful getObject, so wasNull answers for the last value read,
     * including one read inside a typed getter.
     */
    private boolean lastNull;
    /**
     * Non-null exactly when the result is in memory; next and getObject test it to choose between
     * this iterator and the reader.
     */
    private final java.util.Iterator<Object[]> rows;
    /**
     * Current in-memory row, or null once the iterator is exhausted; unused when rows stream from
     * the reader.
     */
    private Object[] row;

    /**
     * Takes the reader's columns right away, so the reader must already hold the column
     * description of this result; no row is read until the first call to next.
     */
    SynapseResultSet(SynapseStatement statement, BaseTokenReader reader) throws Exception
    {
        this.statement = statement;
        this.reader = reader;
        this.metaData = new SynapseResultSetMetaData(reader.getColumns());
        this.rows = null;
    }

    /**
     * The iterator is taken here, so rows must not be null (rows.iterator() would throw
     * NullPointerException), and each array is expected to hold one value per column in column
     * order.
     */
    SynapseResultSet(ColumnSpec[] columns, java.util.List<Object[]> rows) throws Exception
    {
        this.statement = null;
        this.reader = null;
        this.metaData = new SynapseResultSetMetaData(columns);
        this.rows = rows.iterator();
    }

    @Override
    public boolean next() throws SQLException
    {
        // HY010 is the SQLSTATE for a call made in the wrong state; it applies after close and
        // also after nextResult has moved on.
        if (closed)
            throw new SQLException("The result set is closed.", "HY010");
        // In-memory path: a list of two rows gives true, true, then false, and any later call
        // keeps returning false because hasNext stays false.
        if (rows != null)
        {
            row = rows.hasNext() ? rows.next() : null;
            return onRow = row != null;
        }
        // seen is the token count before this read, the index at which any tokens the read appends
        // would begin; it is passed to throwErrors with the reader.
        int seen = reader.getTokens().size();
        try
        {
            // onRow is assigned before errors are checked, so if throwErrors raises, the result
            // set is still marked as off or on a row according to what readNext returned.
            onRow = reader.readNext();
        }
        catch (Exception e)
        {
            // A failure inside the reader is reported as 08S01, the SQLSTATE for a communication
            // link failure, with the cause kept.
            throw new SQLException(e.getMessage(), "08S01", e);
        }
        // An error the server met while sending the rows ends them.
        SynapseSession.throwErrors(reader, seen, null);
        return onRow;
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException
    {
        // The row check comes before the range check, so reading index 0 while no row is current
        // reports 24000, not 07009.
        if (!onRow)
            throw new SQLException("The result set is not on a row.", "24000");
        // Indexes are 1-based: with three columns, 1 to 3 are read and 0 or 4 fail with 07009.
        if (columnIndex < 1 || columnIndex > metaData.getColumnCount())
            throw new SQLException("The column index " + columnIndex + " is out of range.", "07009");
        Object value;
        try
        {
            // Both sources are 0-based, hence columnIndex - 1: column 1 is row[0] or
            // reader.getValue(0).
            value = rows != null ? row[columnIndex - 1] : reader.getValue(columnIndex - 1);
        }
        catch (Exception e)
        {
            // A value the reader cannot decode fails with 22000, a data exception; lastNull is
            // then left as it was after the previous read.
            throw new SQLException(e.getMessage(), "22000", e);
        }
        // Recorded only after a successful read, so a typed getter that later throws on conversion
        // still leaves wasNull describing this value.
        lastNull = value == null;
        return value;
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException
    {
        // Label lookup goes through findColumn, so a name that matches no column fails with 42S22
        // before any row check.
        return getObject(findColumn(columnLabel));
    }

    @Override
    public String getString(int columnIndex) throws SQLException
    {
        Object value = getObject(columnIndex);
        // Binary values read as hexadecimal digits.
        if (value instanceof byte[])
            return ByteArrays.toHex((byte[]) value);
        // Other values use their own toString, so a BigDecimal prints as BigDecimal.toString does
        // and a Boolean as true or false; null stays null.
        return value == null ? null : value.toString();
    }

    @Override
    public String getString(String columnLabel) throws SQLException
    {
        // Same text as the index form after findColumn maps the label to its position.
        return getString(findColumn(columnLabel));
    }

    /** A number as it is, true and false as 1 and 0, text read as a number; null for null */
    @Override
    public java.math.BigDecimal getBigDecimal(int columnIndex) throws SQLException
    {
        // Every numeric getter gets its number here, so any conversion rule added here reaches
        // getInt, getLong, getDouble and the rest.
        Object value = getObject(columnIndex);
        if (value == null || value instanceof java.math.BigDecimal)
            return (java.math.BigDecimal) value;
        try
        {
            // Text is trimmed first, so " 12.50 " gives 12.50; an Integer 7 gives 7 through its
            // text, and a Double 1.0E10 parses because BigDecimal accepts an exponent.
            return new java.math.BigDecimal(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString().trim());
        }
        catch (NumberFormatException e)
        {
            // SQLSTATE 22018 marks an invalid character value for cast; for example "abc" or a
            // Double NaN, whose text is "NaN", ends here.
            throw new SQLException("The value " + value + " is not a number.", "22018");
        }
    }

    /** getBigDecimal's value, 0 for null */
    private java.math.BigDecimal number(int columnIndex) throws SQLException
    {
        // getBigDecimal has already set lastNull, so a caller of getInt on a null column gets 0
        // and can tell it from a real 0 with wasNull.
        java.math.BigDecimal value = getBigDecimal(columnIndex);
        return value == null ? java.math.BigDecimal.ZERO : value;
    }

    /** Text reads true or false as written, else as a number: not 0 is true */
    @Override
    public boolean getBoolean(int columnIndex) throws SQLException
    {
        Object value = getObject(columnIndex);
        // Case is ignored and spaces are trimmed, so " TRUE " is true; any other text goes to
        // number, where "0.0" is false, "2" is true and "yes" fails with 22018.
        if (value instanceof String && ((String) value).trim().matches("(?i)true|false"))
            return Boolean.parseBoolean(((String) value).trim());
        // A null column reaches here too and reads as false, because number turns null into 0.
        return number(columnIndex).signum() != 0;
    }

    /** A date, time or date and time as a timestamp, text in the JDBC escape form; null for null */
    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException
    {
        // Order matters: Timestamp is itself a java.util.Date, so it is returned as it is before
        // the Date branch, which would keep only milliseconds and lose its nanoseconds.
        Object value = getObject(columnIndex);
        if (value == null || value instanceof Timestamp)
            return (Timestamp) value;
        // Covers java.sql.Date and java.sql.Time as well, both subclasses of java.util.Date,
        // through their millisecond value.
        if (value instanceof java.util.Date)
            return new Timestamp(((java.util.Date) value).getTime());
        if (value instanceof java.time.OffsetDateTime)
            return Timestamp.from(((java.time.OffsetDateTime) value).toInstant());
        try
        {
            // Timestamp.valueOf needs both a date and a time of day, so text holding only a date,
            // or using a T between the two, is rejected and ends in 22007.
            return Timestamp.valueOf(value.toString().trim());
        }
        catch (IllegalArgumentException e)
        {
            throw new SQLException("The value " + value + " is not a date and time.", "22007");
        }
    }

    /** getTimestamp's date */
    @Override
    public Date getDate(int columnIndex) throws SQLException
    {
        // toLocalDateTime reads the timestamp in the JVM's default time zone, so the date returned
        // is that zone's calendar day for the moment.
        Timestamp value = getTimestamp(columnIndex);
        return value == null ? null : Date.valueOf(value.toLocalDateTime().toLocalDate());
    }

    /** getTimestamp's time of day, to the second */
    @Override
    public Time getTime(int columnIndex) throws SQLException
    {
        // Also read in the JVM's default time zone; the date part of the timestamp is dropped.
        Timestamp value = getTimestamp(columnIndex);
        return value == null ? null : Time.valueOf(value.toLocalDateTime().toLocalTime());
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException
    {
        // Only a byte array or null passes; hexadecimal text, as getString would print it, is not
        // turned back into bytes and fails with 22018.
        Object value = getObject(columnIndex);
        if (value == null || value instanceof byte[])
            return (byte[]) value;
        throw new SQLException("The value " + value + " is not binary.", "22018");
    }

    // The other typed getters read these values; each also takes a column label.

    @Override
    public int getInt(int columnIndex) throws SQLException { return number(columnIndex).intValue(); }
    /**
     * BigDecimal.longValue drops any fraction and keeps only the low 64 bits, so 2.9 reads as 2.
     */
    @Override
    public long getLong(int columnIndex) throws SQLException { return number(columnIndex).longValue(); }
    /**
     * Narrowing keeps the low 16 bits after the fraction is dropped, so 70000 reads as 4464.
     */
    @Override
    public short getShort(int columnIndex) throws SQLException { return number(columnIndex).shortValue(); }
    /**
     * The low 8 bits are kept, so 300 reads as 44 and 128 as -128.
     */
    @Override
    public byte getByte(int columnIndex) throws SQLException { return number(columnIndex).byteValue(); }
    /**
     * Large or very precise decimals are rounded to the nearest double.
     */
    @Override
    public double getDouble(int columnIndex) throws SQLException { return number(columnIndex).doubleValue(); }
    @Override
    public float getFloat(int columnIndex) throws SQLException { return number(columnIndex).floatValue(); }
    /**
     * Each label form resolves the index with findColumn, then reads exactly as the index form
     * does, so conversion rules live in one place.
     */
    @Override
    public int getInt(String columnLabel) throws SQLException { return getInt(findColumn(columnLabel)); }
    @Override
    public long getLong(String columnLabel) throws SQLException { return getLong(findColumn(columnLabel)); }
    @Override
    public short getShort(String columnLabel) throws SQLException { return getShort(findColumn(columnLabel)); }
    @Override
    public byte getByte(String columnLabel) throws SQLException { return getByte(findColumn(columnLabel)); }
    @Override
    public double getDouble(String columnLabel) throws SQLException { return getDouble(findColumn(columnLabel)); }
    @Override
    public float getFloat(String columnLabel) throws SQLException { return getFloat(findColumn(columnLabel)); }
    @Override
    public java.math.BigDecimal getBigDecimal(String columnLabel) throws SQLException { return getBigDecimal(findColumn(columnLabel)); }
    @Override
    public boolean getBoolean(String columnLabel) throws SQLException { return getBoolean(findColumn(columnLabel)); }
    @Override
    public Date getDate(String columnLabel) throws SQLException { return getDate(findColumn(columnLabel)); }
    @Override
    public Time getTime(String columnLabel) throws SQLException { return getTime(findColumn(columnLabel)); }
    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException { return getTimestamp(findColumn(columnLabel)); }
    @Override
    public byte[] getBytes(String columnLabel) throws SQLException { return getBytes(findColumn(columnLabel)); }

    @Override
    public boolean wasNull() throws SQLException
    {
        // Meaningful only after a getter has read a value; before any read it is false.
        return lastNull;
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException
    {
        // The search is linear and ignores case, and the first match wins, so of two columns both
        // labelled id the first is always returned.
        for (int i = 1; i <= metaData.getColumnCount(); i++)
        {
            // A null label matches nothing, since equalsIgnoreCase(null) is false, so it ends in
            // the 42S22 error.
            if (metaData.getColumnLabel(i).equalsIgnoreCase(columnLabel))
                return i;
        }
        throw new SQLException("The column " + columnLabel + " does not exist.", "42S22");
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        return metaData;
    }

    @Override
    public Statement getStatement() throws SQLException
    {
        // Null for an in-memory result, which was built without a statement.
        return statement;
    }

    @Override
    public void close() throws SQLException
    {
        // Repeated calls return early, so the reader is closed at most once.
        if (closed)
            return;
        // closed is set before the reader is closed, so even if reader.close throws, the result
        // set stays closed and a second close does nothing.
        closed = true;
        if (reader == null)
            return;
        try
        {
            // A failure while closing the reader is reported as 08S01, like a failure while
            // reading rows.
            reader.close();
        }
        catch (Exception e)
        {
            throw new SQLException(e.getMessage(), "08S01", e);
        }
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        return closed;
    }

    /**
     * Closes this result and hands on the batch's next result set, read from the same response.
     * @return The next result set, or null when the response has no more.
     */
    SynapseResultSet nextResult() throws Exception
    {
        // Only a ResponseReader can move to another result; an in-memory result, or one already
        // closed or already moved on, just closes and reports no more.
        if (closed || !(reader instanceof ResponseReader))
        {
            close();
            return null;
        }
        // As in next, seen is the token count before the reader moves on, passed to throwErrors
        // with the reader.
        int seen = reader.getTokens().size();
        boolean more = ((ResponseReader) reader).nextResult();
        // With no further result the reader is closed through close, which also sets closed.
        if (!more)
            close();
        // An error of a later statement of the batch is raised here.
        SynapseSession.throwErrors(reader, seen, null);
        // When there is another result, closed is set directly instead of calling close, because
        // the new result set reads from the same reader, which must stay open.
        closed = true;
        // The new result set reads reader.getColumns() in its constructor, so it describes the
        // columns of the next result, and it keeps the same statement.
        return more ? new SynapseResultSet(statement, reader) : null;
    }

    @Override
    public int getType() throws SQLException
    {
        // Matches next, which only moves forward; the positioning methods below throw.
        return TYPE_FORWARD_ONLY;
    }

    @Override
    public int getConcurrency() throws SQLException
    {
        // Matches the update methods below, which all throw.
        return CONCUR_READ_ONLY;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        // No warnings are ever gathered, so this is always null and clearWarnings has nothing to
        // clear.
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException
    {
    }

    // What the java.sql interface asks beyond the above is not supported.

    @Override
    public boolean absolute(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Moving anywhere but forward throws SQLFeatureNotSupportedException, a subclass of
     * SQLException, so a caller's SQLException handling also catches it.
     */
    @Override
    public void afterLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void beforeFirst() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void cancelRowUpdates() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void deleteRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean first() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public Array getArray(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public Array getArray(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public java.io.InputStream getAsciiStream(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public java.io.InputStream getAsciiStream(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The getBigDecimal forms that take a scale throw; the forms without a scale are the supported
     * ones.
     */
    @Override
    public java.math.BigDecimal getBigDecimal(String arg0, int arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public java.math.BigDecimal getBigDecimal(int arg0, int arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public java.io.InputStream getBinaryStream(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * No value is offered as a stream; getBytes and getString give binary and text values whole.
     */
    @Override
    public java.io.InputStream getBinaryStream(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public Blob getBlob(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public Blob getBlob(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public java.io.Reader getCharacterStream(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public java.io.Reader getCharacterStream(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public Clob getClob(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public Clob getClob(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public String getCursorName() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Getters that take a Calendar throw; the plain date and time getters use the JVM's default
     * time zone instead.
     */
    @Override
    public Date getDate(String arg0, java.util.Calendar arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public Date getDate(int arg0, java.util.Calendar arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getFetchDirection() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Fetch size and direction can be neither read nor set; rows are always read one call to next
     * at a time.
     */
    @Override
    public int getFetchSize() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getHoldability() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public java.io.Reader getNCharacterStream(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public java.io.Reader getNCharacterStream(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public NClob getNClob(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public NClob getNClob(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public String getNString(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Calls for national character text throw; getString returns the same values.
     */
    @Override
    public String getNString(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * getObject with a target class or a type map throws, so typed reads must go through the named
     * getters.
     */
    @Override
    public <T> T getObject(String arg0, Class<T> arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public Object getObject(String arg0, java.util.Map<String, Class<?>> arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public <T> T getObject(int arg0, Class<T> arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public Object getObject(int arg0, java.util.Map<String, Class<?>> arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public Ref getRef(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public Ref getRef(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The row number is not tracked, so getRow throws rather than counting calls to next.
     */
    @Override
    public int getRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public RowId getRowId(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public RowId getRowId(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public SQLXML getSQLXML(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public SQLXML getSQLXML(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public Time getTime(String arg0, java.util.Calendar arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public Time getTime(int arg0, java.util.Calendar arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public Timestamp getTimestamp(String arg0, java.util.Calendar arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public Timestamp getTimestamp(int arg0, java.util.Calendar arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public java.net.URL getURL(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public java.net.URL getURL(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public java.io.InputStream getUnicodeStream(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public java.io.InputStream getUnicodeStream(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void insertRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Position checks throw as well, so the only way to find the end is a call to next that
     * returns false.
     */
    @Override
    public boolean isAfterLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean isBeforeFirst() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean isFirst() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean isLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * isWrapperFor and unwrap both throw, so a caller probing for another interface gets an
     * exception, not false.
     */
    @Override
    public boolean isWrapperFor(Class<?> arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean last() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void moveToCurrentRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void moveToInsertRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean previous() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void refreshRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean relative(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean rowDeleted() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean rowInserted() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean rowUpdated() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setFetchDirection(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void setFetchSize(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public <T> T unwrap(Class<T> arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Every update method throws, in line with getConcurrency reporting CONCUR_READ_ONLY.
     */
    @Override
    public void updateArray(String arg0, Array arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateArray(int arg0, Array arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateAsciiStream(String arg0, java.io.InputStream arg1, int arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateAsciiStream(String arg0, java.io.InputStream arg1, long arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateAsciiStream(String arg0, java.io.InputStream arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateAsciiStream(int arg0, java.io.InputStream arg1, int arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateAsciiStream(int arg0, java.io.InputStream arg1, long arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateAsciiStream(int arg0, java.io.InputStream arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateBigDecimal(String arg0, java.math.BigDecimal arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateBigDecimal(int arg0, java.math.BigDecimal arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateBinaryStream(String arg0, java.io.InputStream arg1, int arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateBinaryStream(String arg0, java.io.InputStream arg1, long arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateBinaryStream(String arg0, java.io.InputStream arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateBinaryStream(int arg0, java.io.InputStream arg1, int arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateBinaryStream(int arg0, java.io.InputStream arg1, long arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateBinaryStream(int arg0, java.io.InputStream arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateBlob(String arg0, java.io.InputStream arg1, long arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateBlob(String arg0, java.io.InputStream arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateBlob(String arg0, Blob arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateBlob(int arg0, java.io.InputStream arg1, long arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateBlob(int arg0, java.io.InputStream arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateBlob(int arg0, Blob arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateBoolean(String arg0, boolean arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateBoolean(int arg0, boolean arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateByte(String arg0, byte arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateByte(int arg0, byte arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateBytes(String arg0, byte[] arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateBytes(int arg0, byte[] arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateCharacterStream(String arg0, java.io.Reader arg1, int arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateCharacterStream(String arg0, java.io.Reader arg1, long arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateCharacterStream(String arg0, java.io.Reader arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateCharacterStream(int arg0, java.io.Reader arg1, int arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateCharacterStream(int arg0, java.io.Reader arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateClob(String arg0, java.io.Reader arg1, long arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateClob(String arg0, java.io.Reader arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateClob(String arg0, Clob arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateClob(int arg0, java.io.Reader arg1, long arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateClob(int arg0, java.io.Reader arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateClob(int arg0, Clob arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateDate(String arg0, Date arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateDate(int arg0, Date arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateDouble(String arg0, double arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateDouble(int arg0, double arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateFloat(String arg0, float arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateFloat(int arg0, float arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateInt(String arg0, int arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateInt(int arg0, int arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateLong(String arg0, long arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateLong(int arg0, long arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateNCharacterStream(String arg0, java.io.Reader arg1, long arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateNCharacterStream(String arg0, java.io.Reader arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateNCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateNCharacterStream(int arg0, java.io.Reader arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateNClob(String arg0, java.io.Reader arg1, long arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateNClob(String arg0, java.io.Reader arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateNClob(String arg0, NClob arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateNClob(int arg0, java.io.Reader arg1, long arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateNClob(int arg0, java.io.Reader arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateNClob(int arg0, NClob arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateNString(String arg0, String arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateNString(int arg0, String arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * updateNull throws like the other update methods, for labels and indexes alike.
     */
    @Override
    public void updateNull(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateNull(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateObject(String arg0, Object arg1, int arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateObject(String arg0, Object arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateObject(int arg0, Object arg1, int arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateObject(int arg0, Object arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateRef(String arg0, Ref arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateRef(int arg0, Ref arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * updateRow throws as well, so rows read here can never be changed through this result set.
     */
    @Override
    public void updateRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateRowId(String arg0, RowId arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateRowId(int arg0, RowId arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateSQLXML(String arg0, SQLXML arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateSQLXML(int arg0, SQLXML arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateShort(String arg0, short arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateShort(int arg0, short arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateString(String arg0, String arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateString(int arg0, String arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateTime(String arg0, Time arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateTime(int arg0, Time arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public void updateTimestamp(String arg0, Timestamp arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The last update method; all of them throw without touching the current row or any state of
     * this result set.
     */
    @Override
    public void updateTimestamp(int arg0, Timestamp arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
