/*
 * The builder itself is a nameless root whose children are the top-level elements. set walks to,
 * or creates, one child per path step, and toString writes the declaration followed by each
 * top-level element in the order it was created.
 */
package CaltaRia;

import java.util.Vector;

/**
 * Builds an XML document from path/value pairs: "a/b/c" sets the text of element c under b under
 * a, "a/b@name" an attribute of b; elements along a path are made once and reused.
 */
public class XmlBuilder
{
	private String name;
	private String text;
	private Vector<String[]> attributes = new Vector<String[]>();
	private Vector<XmlBuilder> children = new Vector<XmlBuilder>();

	public XmlBuilder()
	{
	}

	private XmlBuilder(String name)
	{
		this.name = name;
	}

	private XmlBuilder child(String name)
	{
		// Lookup returns the first child with the name, so paths never create two siblings with
		// one name: set("a/b", "1") followed by set("a/b", "2") leaves a single b with text 2.
		for (XmlBuilder child : children) {
			if (child.name.equals(name)) {
				return child;
			}
		}
		XmlBuilder child = new XmlBuilder(name);
		children.add(child);
		return child;
	}

	public void set(String path, String value)
	{
		int at = path.indexOf('@');
		XmlBuilder node = this;
		// Empty steps are skipped, so "/a//b" reaches the same element as "a/b".
		for (String step : (at < 0 ? path : path.substring(0, at)).split("/")) {
			if (step.length() > 0) {
				node = node.child(step);
			}
		}
		if (at < 0) {
			node.text = value;
		} else {
			// Setting an attribute again replaces the old pair and moves the attribute to the end
			// of the order.
			node.attributes.removeIf(attribute -> attribute[0].equals(path.substring(at + 1)));
			node.attributes.add(new String[] { path.substring(at + 1), value });
		}
	}

	private void write(StringBuilder out)
	{
		out.append('<').append(name);
		for (String[] attribute : attributes) {
			// Only attribute values and text are passed through StringUtil.escapeXml; names are
			// written as given.
			out.append(' ').append(attribute[0]).append("=\"").append(StringUtil.escapeXml(attribute[1])).append('"');
		}
		// An element with neither text nor children is written self-closed, as "<b/>"; otherwise
		// its text is written before any child elements.
		if (text == null && children.isEmpty()) {
			out.append("/>");
			return;
		}
		out.append('>').append(text == null ? "" : StringUtil.escapeXml(text));
		for (XmlBuilder child : children) {
			child.write(out);
		}
		out.append("</").append(name).append('>');
	}

	@Override
	public String toString()
	{
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		// Each top-level child is written in turn, so paths that start with different first steps
		// give several root elements after the declaration.
		for (XmlBuilder child : children) {
			child.write(out);
		}
		return out.toString();
	}
}
