/*
 * Tracks one session for a pool. markInUse flags the connection taken and stamps lastUsed, and
 * close clears the flag, closes the session and drops it. getPoolKey reports the owning pool's
 * key, or null when there is no pool.
 */
package CaltaRia;

/**
 * A physical connection (one TDS session) handed out by a pool, or by no pool when pooling is off.
 */
class PooledConnection
{
    private final ConnectionPool pool;
    private final int id;
    /** The session; null until the first taker opens it */
    SynapseSession session;
    /** When the connection was last taken or given back, in milliseconds */
    long lastUsed = System.currentTimeMillis();
    boolean inUse;

    public PooledConnection(ConnectionPool pool, int id)
    {
        this.pool = pool;
        this.id = id;
    }

    public void markInUse()
    {
        inUse = true;
        lastUsed = System.currentTimeMillis();
    }

    public String getPoolKey()
    {
        return pool == null ? null : pool.key;
    }

    public int getId()
    {
        return id;
    }

    /**
     * Closes the session, if one was opened.
     */
    public void close()
    {
        // Cleared before closing, so the connection reads as free even when session.close throws;
        // that error is swallowed.
        inUse = false;
        try
        {
            if (session != null)
                session.close();
        }
        catch (Exception e)
        {
            // closed anyway
        }
        // Dropping the session makes a second close do nothing, and the next taker has to open a
        // new session.
        session = null;
    }
}
