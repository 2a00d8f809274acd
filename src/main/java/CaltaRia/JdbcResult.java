/*
 * Wraps a JDBC ResultSet as an SqlResultSet that moves forward only. It keeps a row counter
 * starting at -1, before the first row: moveTo advances the ResultSet to the requested 0-based
 * row, and getValue reads from that row.
 */
package CaltaRia;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

/**
 * A JDBC result (of this driver or of the application database) as a cursor reads it: rows are
 * read forward, so a move goes to a later row; a row past the last one is not there.
 */
public class JdbcResult implements SqlResultSet
{
	private ResultSet resultSet;
	/**
	 * Counts the rows reached, from 0; -1 until the first next() succeeds.
	 */
	private int row = -1;

	public JdbcResult(ResultSet resultSet)
	{
		this.resultSet = resultSet;
	}

	public ColumnMetadata[] getColumns() throws Exception
	{
		ResultSetMetaData meta = resultSet.getMetaData();
		ColumnMetadata[] columns = new ColumnMetadata[meta.getColumnCount()];
		for (int i = 0; i < columns.length; i++) {
			// JDBC numbers columns from 1, so i + 1 is used; the label serves as the column name,
			// and only columnNoNulls marks a column not nullable, so an unknown nullability counts
			// as nullable.
			columns[i] = new ColumnMetadata(i + 1, null, null, meta.getTableName(i + 1), meta.getColumnLabel(i + 1), meta.getColumnType(i + 1), meta.getColumnTypeName(i + 1),
				meta.getPrecision(i + 1), meta.getScale(i + 1), false, false, true, meta.isNullable(i + 1) != ResultSetMetaData.columnNoNulls, false, false, false, null, null, null);
		}
		return columns;
	}

	public boolean isOpen() throws Exception
	{
		return !resultSet.isClosed();
	}

	public void moveTo(int index) throws Exception
	{
		// A move back throws, but asking for the current row again makes no call and succeeds.
		if (index < row) {
			throw new FeedException("rsb:database", "The rows of this result are read forward only.");
		}
		// From row -1, moveTo(2) calls next() three times; if rows run out, the exception names
		// the target row and row stays at the last row reached.
		while (row < index) {
			if (!resultSet.next()) {
				throw new ColumnNotFoundException("row " + index);
			}
			row++;
		}
	}

	public Object getValue(int index, int type) throws Exception
	{
		// The 0-based index becomes a 1-based JDBC index; VARCHAR is read as a String and every
		// other type through getObject.
		return type == java.sql.Types.VARCHAR ? resultSet.getString(index + 1) : resultSet.getObject(index + 1);
	}

	public void close() throws Exception
	{
		resultSet.close();
	}
}
