/*
 * Pairs a ConnectionPool, built from the key and two zero arguments, with the ConnectionSettings
 * it was created for.
 */
package CaltaRia;

/**
 * The pool of a connection's sessions, with the settings of that connection.
 */
class PooledDataSource extends ConnectionPool
{
    private final ConnectionSettings settings;

    PooledDataSource(String key, ConnectionSettings settings)
    {
        super(key, 0, 0);
        this.settings = settings;
    }

    public ConnectionSettings getSettings()
    {
        return settings;
    }
}
