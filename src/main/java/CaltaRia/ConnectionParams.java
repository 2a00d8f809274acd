/*
 * Plain public fields for a run's database connection; getDatabaseName returns database.
 */
package CaltaRia;

/**
 * The database connection a run uses.
 */
public class ConnectionParams
{
	public String host, port, user, password, database, schema, catalog, profile, role;

	public String getDatabaseName() { return database; }
}
