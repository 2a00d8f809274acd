package CaltaRia;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Create and manage all connection pools
 */
public class ConnectionPoolManager {

    // ~ Constants ---------------------------------------
    private static final int MAX_POOL_SIZE = 2000;

    /** size limit handed to each new pool */
    private static final int MAX_IDLE_SIZE = 1000;

    /** idle timeout handed to each new pool (in millis). */
    private static long idleTimeout = 3 * 60 * 1000;

    // ~ Static fields & initializers --------------------
    private static ConnectionPoolManager instance;

    /** instance lock */
    private static Object instanceLock = new Object();

    /** collection operation lock */
    private final Object poolLock = new Object();

    /** background timer */
    private static PoolTimer timer;

    /** connection id counter */
    private static AtomicInteger idCounter = new AtomicInteger( 0 );

    /** keep all the connection pools */
    private Hashtable<String, ConnectionPool> pools = new Hashtable<String, ConnectionPool>();

    /**
     * The timer starts when the class loads, first after 2 seconds and then every 2 seconds,
     * whether or not any pool exists.
     */
    static
    {
        timer = new PoolTimer();
        timer.schedule( 2000, 2000 );
    }

    /**
     * Get the instance of the pool manager.
     */
    public static ConnectionPoolManager getInstance() {

        // The lock is taken only while no instance has been created yet.
        if ( instance == null ) {
            synchronized ( instanceLock ) {
                if ( instance == null ) {
                    instance = new ConnectionPoolManager();
                }
            }
        }
        return instance;
    }

    /**
     * Reset the instance; the next call to getInstance creates a new one.
     */
    public static void resetInstance()
    {
        // Holders of the old instance keep using it; its pools are not cleared here.
        synchronized ( instanceLock )
        {
            instance = null;
        }
    }

    // ~ Ctors -------------------------------------------

    /**
     * Ctor.
     */
    private ConnectionPoolManager() {
    }

    // ~ Methods -----------------------------------------

    /**
     * Get the pool key value for the given url, account, and client credentials.
     *
     * @param url the urls
     * @param account the user account
     * @param clientKeyId the spn key id
     * @param clientKeySecret the principal password
     * @return pool key construct
     */
    public static String buildPoolKey( String url, String account,
        String clientKeyId, String clientKeySecret )
        throws URISyntaxException
    {
        StringBuffer sb = new StringBuffer();

        sb.append( "U>" );
        URI uri = new URI( url );
        sb.append( uri.getScheme() ).append( "://" ).append( uri.getHost() ).append( ":" ).append( uri.getPort() );

        if ( account != null && account.length() > 0 ) {
            sb.append( "&A>" ).append( account );
        }

        // Only the hash codes of the key id and secret go into the key, not the strings
        // themselves.
        if ( clientKeyId != null && clientKeyId.length() > 0 ) {
            sb.append( "&C>" ).append( "" + clientKeyId.hashCode() );
        }

        if ( clientKeySecret != null && clientKeySecret.length() > 0 ) {
            sb.append( "&CS>" ).append( clientKeySecret.hashCode() );
        }

        return sb.toString();
    }

    /**
     * Ids start at 1 and come from one counter shared by pooled and unpooled connections.
     */
    public static int nextId()
    {
        return idCounter.incrementAndGet();
    }

    /**
     * Acquire a connection, create if not exist.
     *
     * @param connectionUrl
     *            the pool key of the connection.
     * @param pooling
     *            pooling enabled or not.
     */
    public PooledConnection acquire(
        String connectionUrl,
        boolean pooling)
        throws Exception {
        PooledConnection connection = null;

        // A pooled take may return null; that null is returned without being marked in use.
        if (pooling)
        {
            connection = getPool(connectionUrl).take();
        }
        else
        {
            connection = new PooledConnection(null, nextId());
        }

        if (connection != null)
            connection.markInUse();

        return connection;
    }

    /**
     * Release a connection back to the pool.
     *
     */
    public void release(PooledConnection connection)
    {
        String key = connection.getPoolKey();
        // A connection with no pool key, as unpooled ones are created, is closed instead of
        // returned.
        if (key == null || key.length() == 0)
            connection.close();
        else
            getPool(key).giveBack(connection);
    }

    /**
     * Discard the connection from its pool.
     *
     */
    public void discard(PooledConnection connection)
    {
        String key = connection.getPoolKey();
        if (key == null || key.length() == 0)
            connection.close();
        else
            getPool(key).discard(connection);
    }

    /**
     * Get the statistics for a given pool.
     *
     * @param key
     *            the key for the pool.
     * @return a properties structure with the idle and total counts.
     */
    public Hashtable<String, String> getStats( String key ) throws FeedException
    {
        Hashtable<String, String> stats = new Hashtable<String, String>();
        // Asking for stats creates an empty pool if none exists for the key.
        ConnectionPool pool = getPool( key );
        stats.put( "idlecount", Platform.intToString( pool.getIdleCount() ) );
        stats.put( "totalcount", Platform.intToString( pool.getTotalCount() ) );
        return stats;
    }

    /**
     * Get the pool for a key.  If the pool does not exist, then it is
     * created.
     *
     * @param key
     *            the pool key.
     * @return the pool
     */
    private ConnectionPool getPool(
        String key )
    {
        // The lock makes the check and the insert one step, so two callers never create two pools
        // for one key.
        synchronized ( poolLock ) {
            if ( pools.containsKey( key ) ) {
                return pools.get( key );
            }
            else {
                // Every pool gets the 3-minute idle timeout and the limit of 1000.
                ConnectionPool pool = new ConnectionPool(key, idleTimeout, MAX_IDLE_SIZE);
                pools.put( key, pool );
                return pool;
            }
        }
    }

    /**
     * Clear up idle connections in all pools
     *
     */
    public void clearIdle()
    {
        // poolLock is held while every pool clears, so getPool waits until all are done.
        synchronized ( poolLock ) {
            if (pools.size() == 0)
                return;

            for (ConnectionPool pool : pools.values())
                pool.clearIdle();
        }
    }
}
