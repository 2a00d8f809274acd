/*
 * Ties one stream to the Http2Connection given at construction and keeps the request headers it
 * sends in a public, untyped Vector.
 */
package CaltaRia;

import java.util.Vector;

/**
 * One HTTP/2 stream of a connection, with the request headers (HeaderFields) it sends.
 */
class Http2Stream
{
	public Vector requestHeaders = new Vector();
	private final Http2Connection connection;

	public Http2Stream(Http2Connection connection)
	{
		this.connection = connection;
	}

	public Http2Connection getConnection()
	{
		return connection;
	}
}
