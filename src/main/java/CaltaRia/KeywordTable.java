/*
 * Matches an element name, ignoring case, against the spellings of one keyword, and derives
 * sibling keywords that share the same prefix. Handler classes hold one table each and call
 * contains or resolve with a node's name.
 */
package CaltaRia;

/**
 * The names one keyword is written with: the bare name and the prefixed forms ("call",
 * "rsb:call", "api:call", "arc:call").
 */
public class KeywordTable
{
	private String[] names;

	public KeywordTable(String... names)
	{
		this.names = names;
	}

	public boolean contains(String name)
	{
		// A null name never matches.
		for (int i = 0; name != null && i < names.length; i++) {
			if (names[i].equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/** The alias the element is written with (the first name when it matches none). */
	public String resolve(String name)
	{
		for (int i = 0; name != null && i < names.length; i++) {
			if (names[i].equalsIgnoreCase(name)) {
				// Returns the table's own spelling, so "RSB:CALL" gives "rsb:call".
				return names[i];
			}
		}
		// With no match, the second name (the first prefixed form in the tables shown) is used
		// when there is more than one; otherwise the only name is used.
		return names.length > 1 ? names[1] : names[0];
	}

	public String resolve(ScriptNode node) { return resolve(node == null ? null : node.getName()); }
	public String resolveName(ScriptNode node) { return resolve(node); }
	public String nameFor(ScriptNode node) { return resolve(node); }
	public String getKeyword(ScriptNode node) { return resolve(node); }

	/** The sibling keyword with the same prefix as name: qualify("rsb:call", "else") is "rsb:else". */
	public static String qualify(String name, String keyword)
	{
		int colon = name == null ? -1 : name.indexOf(':');
		// A name without a colon, or a null name, gives the bare keyword.
		return colon < 0 ? keyword : name.substring(0, colon + 1) + keyword;
	}

	public static String resolve(String name, String keyword) { return qualify(name, keyword); }
	public static String formatError(String name, String keyword) { return qualify(name, keyword); }
}
