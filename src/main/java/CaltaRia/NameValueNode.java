/*
 * Immutable pair of a block name and its text, both set by the constructor and read through the
 * getters.
 */
package CaltaRia;

/**
 * A named block of text inside a script (the source of a language script).
 */
public class NameValueNode
{
	private String name;
	private String value;

	public NameValueNode(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName() { return name; }
	public String getValue() { return value; }
}
