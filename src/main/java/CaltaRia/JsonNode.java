/*
 * Builds JSON text as a tree. Objects and arrays hold child nodes, and properties hold a label and
 * a string value. write walks the tree depth first, setting each child's parent to the node being
 * written, so the child knows whether to write its label. close checks that a node has no parent.
 */
package CaltaRia;

import java.util.Vector;

/**
 * A node of the JSON text JsonBuilder makes: an object or array with its children, or a
 * property. Children of an object are written with their labels, children of an array without.
 */
public class JsonNode
{
	private JsonNodeType type;
	private String label;
	private String value;
	/**
	 * addChild does not set this field; it is set through setParent or when a parent writes this
	 * node, so close after a write of the parent throws.
	 */
	private JsonNode parent;
	private Vector<JsonNode> children = new Vector<JsonNode>();

	public JsonNode(JsonNodeType type)
	{
		this.type = type;
	}

	public JsonNode(JsonNodeType type, String label, String value)
	{
		this.type = type;
		this.label = label;
		this.value = value;
	}

	public JsonNodeType getType() { return type; }
	public JsonNode getParent() { return parent; }
	public void setParent(JsonNode parent) { this.parent = parent; }
	public void setLabel(String label) { this.label = label; }
	public void addChild(JsonNode child) { children.add(child); }

	/** Ends the document at this node: it must be the root, every scope opened below it ended. */
	public void close() throws ExecException
	{
		if (parent != null) {
			throw new ExecException("json", "The JSON scope " + label + " is not ended.");
		}
	}

	/** Writes the node; pretty puts each child on a line of its own, indented. */
	public void write(String indent, StringBuilder out, boolean pretty)
	{
		if (parent != null && parent.type == JsonNodeType.OBJECT) {
			// A label goes out only inside an object and is escaped; a null label is written as
			// "", and pretty adds a space after the colon.
			out.append('"').append(TextEscaper.escape(label == null ? "" : label)).append(pretty ? "\": " : "\":");
		}
		if (type == JsonNodeType.PROPERTY) {
			// A null value becomes the literal null; any other value is written as a quoted,
			// escaped string, so "5" comes out as "5" and never as a number.
			out.append(value == null ? "null" : "\"" + TextEscaper.escape(value) + "\"");
			return;
		}
		out.append(type == JsonNodeType.OBJECT ? '{' : '[');
		String inner = indent + "  ";
		for (int i = 0; i < children.size(); i++) {
			JsonNode child = children.get(i);
			// The parent is set before the child writes, since the child's label check reads it.
			child.parent = this;
			out.append(i > 0 ? "," : "");
			// In pretty mode each child starts on a new line indented two spaces deeper than its
			// parent.
			if (pretty) {
				out.append('\n').append(inner);
			}
			child.write(inner, out, pretty);
		}
		// The closing bracket gets its own line only after children, so an empty object stays {};
		// pretty {a:"1"} writes {, then a line with two spaces and "a": "1", then a line with }.
		if (pretty && children.size() > 0) {
			out.append('\n').append(indent);
		}
		out.append(type == JsonNodeType.OBJECT ? '}' : ']');
	}
}
