/*
 * Immutable pair of a server name and a port, set once at construction.
 */
package CaltaRia;

/**
 * The server a login goes to.
 */
class ConnectionInfo
{
    public final String server;
    public final int port;

    public ConnectionInfo(String server, int port)
    {
        this.server = server;
        this.port = port;
    }
}
