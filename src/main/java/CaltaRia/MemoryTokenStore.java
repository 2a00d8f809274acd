/*
 * Keeps tokens in one map that every store in the process shares, keyed by location. Stores opened
 * on the same location read and overwrite each other's token.
 */
package CaltaRia;

import java.util.Hashtable;

/**
 * A token kept in this process under its memory:// location.
 */
public class MemoryTokenStore implements TokenStore
{
	private static Hashtable<String, String> tokens = new Hashtable<String, String>();
	private String location;

	public static MemoryTokenStore open(String location)
	{
		MemoryTokenStore store = new MemoryTokenStore();
		store.location = location;
		return store;
	}

	public String load() { return tokens.get(location); }

	public void save(String token) { tokens.put(location, token); }
}
