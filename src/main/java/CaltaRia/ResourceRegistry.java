/*
 * A process-wide, case-insensitive map from a registered name to its path; the lookups with a kind
 * ignore that argument.
 */
package CaltaRia;

import java.util.Hashtable;

/**
 * The scripts a host registers by name (run as "resource://NAME"), by their path.
 */
public class ResourceRegistry
{
	private static ResourceRegistry instance = new ResourceRegistry();
	private Hashtable entries = new Hashtable();

	public static ResourceRegistry getInstance() { return instance; }

	/**
	 * Keys are upper-cased on both sides, so "Main" and "MAIN" reach one entry; a null name or
	 * entry makes register throw NullPointerException.
	 */
	public void register(String name, String entry) { entries.put(name.toUpperCase(), entry); }
	public String find(String name) { return name == null ? null : (String) entries.get(name.toUpperCase()); }
	public String find(String name, int kind) { return find(name); }
	public String lookup(String name, int kind) { return find(name); }
}
