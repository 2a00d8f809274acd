package CaltaRia;

/**
 * The database transaction of a run; the handle is dropped after an error in error mode 4.
 */
public class Transaction
{
	public Object handle = null;
	/** The SQL session the transaction runs in */
	public SqlSession scope = null;

	public SqlSession getScope() { return scope; }

	public String getDatabaseName() { return scope.getConnectionInfo().getDatabaseName(); }
}
