/*
 * Keeps the idle connections of one key in a stack and counts all connections it created and has
 * not yet discarded. Every method locks the pool, so connections can be taken and given back on
 * different threads.
 */
package CaltaRia;

import java.util.Vector;

/**
 * The connections of one pool key. take hands out the idle connection used last, or a new one
 * whose session the taker opens; giveBack keeps it idle up to maxIdle connections.
 */
class ConnectionPool
{
    final String key;
    private final long idleTimeout;
    private final int maxIdle;
    private final Vector<PooledConnection> idle = new Vector<PooledConnection>();
    private int total;

    public ConnectionPool(String key, long idleTimeout, int maxIdle)
    {
        this.key = key;
        this.idleTimeout = idleTimeout;
        this.maxIdle = maxIdle;
    }

    public synchronized PooledConnection take()
    {
        if (!idle.isEmpty())
            return idle.remove(idle.size() - 1);
        // total counts a new connection at creation, before any session is opened.
        total++;
        return new PooledConnection(this, ConnectionPoolManager.nextId());
    }

    public synchronized void giveBack(PooledConnection connection)
    {
        connection.inUse = false;
        connection.lastUsed = System.currentTimeMillis();
        // A connection without a session, or one returned when maxIdle are already idle, is closed
        // instead; a maxIdle of 0 keeps none.
        if (connection.session != null && idle.size() < maxIdle)
            idle.add(connection);
        else
            discard(connection);
    }

    public synchronized void discard(PooledConnection connection)
    {
        idle.remove(connection);
        // total drops even when the connection was not idle, so each connection must be discarded
        // only once.
        total--;
        connection.close();
    }

    public synchronized int getIdleCount()
    {
        return idle.size();
    }

    public synchronized int getTotalCount()
    {
        return total;
    }

    /**
     * Closes the connections idle longer than the idle timeout.
     */
    public synchronized void clearIdle()
    {
        long now = System.currentTimeMillis();
        // Iterates a copy, because discard removes from idle during the loop; with idleTimeout
        // 60000, a connection returned 70 seconds ago is closed.
        for (PooledConnection connection : new Vector<PooledConnection>(idle))
        {
            if (now - connection.lastUsed >= idleTimeout)
                discard(connection);
        }
    }
}
