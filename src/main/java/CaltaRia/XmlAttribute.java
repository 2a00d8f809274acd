/*
 * Adds no behavior; the name and value go straight to Attribute.
 */
package CaltaRia;

/**
 * One attribute of a keyword element, as written (name and raw value).
 */
public class XmlAttribute extends Attribute
{
	public XmlAttribute(String name, String value)
	{
		super(name, value);
	}
}
