/*
 * Captures, for one request, the database and schema names, a random UUID, an owner value, a
 * committed flag and a start time, taken from either a session or a transaction. Both public
 * constructors read the names from their source at construction time, and start with committed
 * false and startTime 0.
 */
package CaltaRia;

import java.util.UUID;

public class RequestContext {

    public final String uuid;
    public final String databaseName;
    public final String schemaName;
    public final DateTimeValue owner;
    public boolean committed;
    public long startTime;
    /**
     * The session or transaction the context was built from, exposed only as Object.
     */
    private final Object handle;

    public RequestContext(SqlSession session, DateTimeValue owner) {
        this(
            session,
            session.getConnectionInfo().getDatabaseName(),
            session.currentSchema.getName(),
            generateUuid(),
            owner,
            false,
            0L
        );
    }

    public RequestContext(Transaction transaction, DateTimeValue owner) {
        this(
            transaction,
            transaction.getDatabaseName(),
            transaction.getScope().getSchema().getName(),
            generateUuid(),
            owner,
            false,
            0L
        );
    }

    private RequestContext(
        Object handle,
        String databaseName,
        String schemaName,
        String uuid,
        DateTimeValue owner,
        boolean committed,
        long startTime
    ) {
        this.handle = handle;
        this.uuid = uuid;
        this.owner = owner;
        this.committed = committed;
        this.startTime = startTime;
        this.databaseName = databaseName;
        this.schemaName = schemaName;
    }

    public Object getHandle() {
        return handle;
    }

    @Override
    public RequestContext clone() {
        return new RequestContext(
            handle,
            databaseName,
            schemaName,
            uuid,
            owner,
            committed,
            startTime
        );
    }

    /**
     * Gives a fresh random type-4 UUID string on each call.
     */
    private static String generateUuid() {
        return UUID.randomUUID().toString();
    }
}
