/*
 * Opens a JDBC connection, runs one prepared query and publishes each result row, with lower-cased
 * column names as the properties. In script mode the query is fixed to a lookup in rsb_scripts by
 * path, after the table has been created if it was missing. The cursor takes ownership of the
 * connection, and the finally block closes whichever of the two is open.
 */
package CaltaRia;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

/**
 * Runs a query on a database and publishes a row for each row of its result, read through a
 * ResultSetCursor, with an attribute for each column. Its input: "url", a JDBC URL (this driver's
 * or another's; without it, the application database, StringUtil.getAppConnection), and "query".
 * As Session.databaseOperation it also serves database:// scripts: with type=database it reads
 * the text of the script named by "script" from the rsb_scripts table (path, data) of the
 * application database.
 */
public class DatabaseOperation implements FileOperation
{
	public static final String SCRIPTS_TABLE = "CREATE TABLE IF NOT EXISTS rsb_scripts (path VARCHAR(400) PRIMARY KEY, data TEXT)";

	public void execute(ProcessContext context) throws ExecException
	{
		String url = context.getProperty("url");
		boolean script = "database".equals(context.getProperty("type"));
		RowCursor cursor = null;
		Connection conn = null;
		try {
			conn = Platform.isNullOrEmpty(url) ? StringUtil.getAppConnection() : DriverManager.getConnection(url);
			if (conn == null) {
				throw new FeedException("rsb:database", "No application database: set APP_DB to a JDBC URL, or bind jdbc/APP_DB in JNDI.");
			}
			if (script) {
				// Creating the table first lets the lookup run on a new database, where it simply
				// finds no row.
				conn.createStatement().execute(SCRIPTS_TABLE);
			}
			PreparedStatement statement = conn.prepareStatement(script ? "SELECT data FROM rsb_scripts WHERE path = ?" : context.getProperty("query"));
			if (script) {
				statement.setString(1, context.getProperty("script"));
			}
			// Passing conn::close makes closing the cursor close the connection too.
			cursor = new ResultSetCursor(conn::close, new JdbcResult(statement.executeQuery()));
			String[] names = cursor.getColumnNames();
			for (int row = 0; cursor.moveTo(row); row++) {
				for (int i = 0; i < names.length; i++) {
					// Lower-casing the names gives the same property names whatever case the
					// database reports.
					context.setProperty(names[i].toLowerCase(), cursor.getString(i));
				}
				context.publishFeed();
			}
		} catch (ExecException e) {
			throw e;
		} catch (Exception e) {
			throw new FeedException("rsb:database", Platform.getMessage(e), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			} else if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
