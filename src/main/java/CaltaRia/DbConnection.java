/*
 * Wraps one JDBC connection with what writing rows to it needs: an object to synchronize on, a
 * per-table write lock, query options, a type mapper, the SQL text of insert statements and, for
 * one connection type, a bulk copy. lockTable and unlockTable must be called in pairs; while one
 * writer holds a table name, others asking for the same name in any letter case wait.
 */
package CaltaRia;

import java.sql.Connection;
import java.util.Vector;

/**
 * A JDBC connection that rows are written to: its lock, the tables locked for a write, the SQL of
 * its statements, and its bulk load when it has one (a connection of this driver).
 */
class DbConnection
{
    private final Connection connection;
    private final Object lock = new Object();
    /**
     * Lower-cased names of the tables currently held; it is also the monitor that waiters sleep
     * on.
     */
    private final Vector<String> lockedTables = new Vector<String>();
    private final QueryOptions options = new QueryOptions();
    public TypeMapper typeMapper = new TypeMapper();

    public DbConnection(Connection connection)
    {
        this.connection = connection;
    }

    public Connection getConnection()
    {
        return connection;
    }

    public Object getLock()
    {
        return lock;
    }

    public QueryOptions getOptions()
    {
        return options;
    }

    public BulkCopy createBulkCopy(QueryOptions options)
    {
        // Gives null for any connection that is not a SynapseConnection, so callers must fall back
        // to statements.
        return connection instanceof SynapseConnection ? new BulkCopy(((SynapseConnection) connection).session) : null;
    }

    /**
     * Waits until no other write holds the table, then holds it.
     */
    public void lockTable(TableReference table) throws InterruptedException
    {
        synchronized (lockedTables)
        {
            // Names are compared lower-cased, so "Orders" and "ORDERS" block each other; the loop
            // checks again after every wake-up.
            while (lockedTables.contains(table.getName().toLowerCase()))
                lockedTables.wait();
            lockedTables.add(table.getName().toLowerCase());
        }
    }

    public void unlockTable(TableReference table)
    {
        synchronized (lockedTables)
        {
            lockedTables.remove(table.getName().toLowerCase());
            // Wakes every waiter, not one, because they may wait for different tables and each
            // rechecks its own.
            lockedTables.notifyAll();
        }
    }

    public String toSql(InsertStatement statement) throws Exception
    {
        StatementWriter writer = new StatementWriter();
        statement.writeTo(writer);
        return writer.text.toString();
    }
}
