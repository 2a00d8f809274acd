/*
 * Fetches one URL over HTTP with a timeout in seconds. open must come before readAll: open
 * connects, checks the status and stores the connection that readAll drains and closes.
 */
package CaltaRia;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A plain HTTP GET of one address, with a timeout in seconds.
 */
public class HttpFetcher
{
	private int timeoutSeconds = 0;
	private HttpURLConnection connection;

	/**
	 * Both arguments are ignored; only the timeout set later affects a fetch.
	 */
	public HttpFetcher(Object proxy, Object owner)
	{
	}

	public void setTimeout(int seconds) { this.timeoutSeconds = seconds; }

	public void open(String url) throws IOException
	{
		connection = (HttpURLConnection) new URL(url).openConnection();
		// The seconds become milliseconds for both the connect and read limits; the default 0
		// means HttpURLConnection waits with no limit.
		connection.setConnectTimeout(timeoutSeconds * 1000);
		connection.setReadTimeout(timeoutSeconds * 1000);
		// Reading the response code sends the request, so any status of 400 or above fails in open
		// and readAll only runs after a lower status.
		if (connection.getResponseCode() >= 400) {
			throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
		}
	}

	public byte[] readAll() throws IOException
	{
		InputStream in = connection.getInputStream();
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}
}
