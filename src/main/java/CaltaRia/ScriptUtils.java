/*
 * Splits a field reference into a Match in a fixed order: the index part after '#' first, then the
 * prefix before the first ':', then a check of the local name.
 */
package CaltaRia;

/**
 * Field references of the formatter engine.
 */
public class ScriptUtils
{
	/**
	 * Parses "[prefix:]localName[#[index]][suffix]": a local name of "*" refers to the item itself
	 * (isNode); "#n" takes the n-th value, counting from 1, and "#" alone asks for the number of
	 * values (index -1); text after the index is the suffix. Null when there is no name, or the
	 * name has a character other than a letter, digit, '_', '-' or '.'.
	 */
	public static Match parseItemRef(String fieldRef)
	{
		Match m = new Match();
		String name = fieldRef.trim();
		int hash = name.indexOf('#');
		if (hash >= 0) {
			int end = hash + 1;
			while (end < name.length() && Character.isDigit(name.charAt(end))) {
				end++;
			}
			m.isIndexed = true;
			// For "ns:price#2x" the index is 2, the suffix "x", the prefix "ns" and the local name
			// "price"; "price#" gives index -1; more digits than an int holds throw
			// NumberFormatException.
			m.index = end == hash + 1 ? -1 : Integer.parseInt(name.substring(hash + 1, end));
			m.suffix = end < name.length() ? name.substring(end) : null;
			name = name.substring(0, hash);
		}
		int colon = name.indexOf(':');
		m.prefix = colon < 0 ? null : name.substring(0, colon);
		m.localName = name.substring(colon + 1);
		m.isNode = m.localName.equals("*");
		// \w allows letters, digits and '_'; a second colon stays in the local name, so "a:b:c"
		// gives null.
		if (m.localName.length() == 0 || !m.isNode && !m.localName.matches("[\\w.-]+")) {
			return null;
		}
		return m;
	}
}
