/*
 * Has public fields only, filled by the parsers that produce a match. The first group describes an
 * item reference and the second a field reference.
 */
package CaltaRia;

/**
 * A parsed item reference ("ns:name#n", "@name", "ns:*"), as StringUtil.parseItemRef gives it,
 * or a field reference of a formatter.
 */
public class Match
{
	public String name, namespace, displayName, fullName, numberText, key;
	public int number;
	public boolean hasWildcard, hasHash, isVariable, invalid, dynamic;

	/** A field reference as ScriptUtils.parseItemRef gives it: "prefix:localName#index suffix". */
	public String prefix, localName, suffix;
	public int index;
	public boolean isNode, isIndexed;
}
