/*
 * A name and value pair, where getLocalName removes any prefix.
 */
package CaltaRia;

/**
 * One attribute of a parsed script element; the parser makes XmlAttribute ones.
 */
public class Attribute
{
	private String name;
	private String value;

	public Attribute(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName() { return name; }
	public String getValue() { return value; }

	public String getLocalName()
	{
		// Cuts at the first colon: "x:y" gives "y", "a:b:c" gives "b:c", and "y" stays "y".
		return name.indexOf(':') < 0 ? name : name.substring(name.indexOf(':') + 1);
	}
}
