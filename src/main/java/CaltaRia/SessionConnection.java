/*
 * Holds the host and port of the connection that a session state belongs to.
 */
package CaltaRia;

/**
 * The connection a session state belongs to.
 */
public class SessionConnection
{
	public String host;
	public int port;
}
