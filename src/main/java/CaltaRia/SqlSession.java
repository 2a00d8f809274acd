/*
 * Holds a session's connection parameters and the schema that names resolve in, starting from the
 * schema those parameters name.
 */
package CaltaRia;

/**
 * A SQL session on the database connection a run uses, with the schema its names resolve in; the
 * transactions run in it have it as their scope.
 */
class SqlSession
{
	/** A schema of the database */
	public static class Schema
	{
		private final String name;

		public Schema(String name) { this.name = name; }

		public String getName() { return name; }
	}

	/**
	 * Public and mutable, so a statement that switches schema can replace it; getSchema returns
	 * whatever it holds now, not the connection's schema.
	 */
	public Schema currentSchema;
	private final ConnectionParams connection;

	/** Starts in the schema the connection names */
	public SqlSession(ConnectionParams connection)
	{
		this.connection = connection;
		this.currentSchema = new Schema(connection.schema);
	}

	public ConnectionParams getConnectionInfo() { return connection; }

	public Schema getSchema() { return currentSchema; }
}
