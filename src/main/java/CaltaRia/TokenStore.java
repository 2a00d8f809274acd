package CaltaRia;

import java.io.IOException;

/**
 * Where an OAuth access token is kept between connections.
 */
public interface TokenStore
{
	/** The stored token, or null when none is stored. */
	String load() throws IOException;

	void save(String token) throws IOException;
}
