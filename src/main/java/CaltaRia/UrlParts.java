/*
 * Parses an address once with java.net.URL and answers its scheme, host, port and path from that
 * parse.
 */
package CaltaRia;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The parts of an address.
 */
public class UrlParts
{
	private URL url;

	/**
	 * new URL throws MalformedURLException for text without a known protocol.
	 */
	public UrlParts(String address) throws MalformedURLException
	{
		this.url = new URL(address);
	}

	public String getScheme() { return url.getProtocol(); }
	public String getHost() { return url.getHost(); }
	public int getPort() { return url.getPort() < 0 ? url.getDefaultPort() : url.getPort(); }
	public String getPath() { return url.getPath(); }
	public boolean isDefaultPort() { return url.getPort() < 0 || url.getPort() == url.getDefaultPort(); }
}
