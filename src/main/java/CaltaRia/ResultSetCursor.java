/*
 * Adapts a SqlResultSet to the RowCursor interface and closes it together with the connection it
 * came from. Column names are captured once at construction, while findColumn, moveTo and
 * getString query the live result set each time.
 */
package CaltaRia;

/*package-private*/ final class ResultSetCursor extends RowCursor
{
	private SqlResultSet resultSet;
	private SqlConnection connection;
	private String[] columns;

	public ResultSetCursor(SqlConnection connection, SqlResultSet resultSet)
	{
		this.connection = connection;
		this.resultSet = resultSet;

		ColumnMetadata[] columnArr = null;
		int columnCount = 0;
		// If the metadata cannot be read, columnCount stays 0 and getColumnNames returns an empty
		// array.
		try
		{
			columnArr = this.resultSet.getColumns();
			columnCount = columnArr.length;

		}
		catch (Exception ignoredIntentionally) {}

		columns = new String[columnCount];
		for (int i = 0; i < columnCount; i++)
		{
			columns[i] =columnArr[i].getColumnName();
		}
	}

	@Override
	public int findColumn(String name)
	{
		if (resultSet == null)
		{
			return -1;
		}

		try
		{
			ColumnMetadata[] sqlColumns = resultSet.getColumns();
			int columnCount = (sqlColumns == null) ? 0 : sqlColumns.length;
			for (int i = 0; i < columnCount; i++)
			{
				// Names match ignoring case; -1 means no result set, no match or a failed read.
				if (name.equalsIgnoreCase(sqlColumns[i].getColumnName()))
				{
					return i;
				}
			}
			return -1;
		}
		catch (Exception ignoredIntentionally)
		{
			return -1;
		}
	}

	@Override
	public boolean isOpen()
	{
		if (resultSet != null)
		{
			try
			{
				return resultSet.isOpen();
			}
			catch (Exception ignoredIntentionally)
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	@Override
	public String[] getColumnNames()
	{
		return columns;
	}

	@Override
	public int getRowCount()
		throws ExecException
	{
		// Always throws; row counts are not available through this cursor.
		throw ErrorMessages.createException("NotImplemented", "This feature is not yet implemented.", new Object[0]);
	}

	@Override
	public boolean moveTo(int index)
		throws ExecException
	{
		if (resultSet == null) {
			return false;
		}
		try
		{
			resultSet.moveTo(index);
			return true;
		}
		catch (ColumnNotFoundException ex)
		{
			return false;
		}
		catch (Exception e)
		{
			throw new ExecException("", Platform.getMessage(e), e);
		}
	}

	@Override
	public String getString(int index)
		throws ExecException
	{
		if (resultSet == null) {
			return null;
		}
		try
		{
			// Requests the value as type 12 and casts it to String.
			return (String)resultSet.getValue(index, 12);
		}
		catch (ColumnNotFoundException ex)
		{
			return null;
		}
		catch (Exception e)
		{
			throw new ExecException("", Platform.getMessage(e), e);
		}
	}

	@Override
	public int readBytes(int index, byte[] buffer, int offset, int maxSize)
		throws ExecException
	{
		throw ErrorMessages.createException("", "Not Implemented.", new Object[0]);
	}

	@Override
	public void close()
		throws ExecException
	{
		// Each close has its own try, so the connection is closed even if closing the result set
		// fails.
		try {
			resultSet.close();
		}
		catch (Exception ignored)
		{
		}
		try {
			connection.close();
		}
		catch (Exception ignored)
		{
		}
	}

}
