package CaltaRia;

/**
 * A parsed item reference ("ns:name#n", "@name", "ns:*"), as StringUtil.parseItemRef gives it.
 */
public class Match
{
	public String name, namespace, displayName, fullName, numberText, key;
	public int number;
	public boolean hasWildcard, hasHash, isVariable, invalid, dynamic;
}
