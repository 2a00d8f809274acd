/*
 * Builds an OperationHandler from an info block when the node is constructed. The block's
 * attributes set the handler's title, description, database, container, role, user and methods.
 * Then the text of each child node is scanned for input, output and attr tags, and each tag
 * becomes an InfoColumn in the handler's inputs, outputs or columns list. Running the keyword does
 * nothing; callers read the result through getInfo.
 */
package CaltaRia;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The info keyword: the descriptor of the script's operation. Its attributes give the title,
 * description, methods, role and user; each &lt;input name="..."/&gt; and &lt;output name="..."/&gt;
 * in its text an input or output.
 */
public class InfoNode extends BlockKeyword
{
	static final KeywordTable TAG = new KeywordTable("info", "rsb:info", "api:info", "arc:info");
	/**
	 * Group 1 is the tag kind, group 2 the name and group 3 the rest of the tag up to '>'. For
	 * example, <input name="id" key="true"/> gives input, id and ` key="true"/`.
	 */
	private static final Pattern COLUMN = Pattern.compile("<(input|output|attr)\\s+name=\"([^\"]+)\"([^>]*)>");
	/**
	 * Matches name="value" pairs inside group 3; names may hold a colon, as in xs:type.
	 */
	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:]+)=\"([^\"]*)\"");
	private OperationHandler info;

	public InfoNode(ScriptNode node)
	{
		super(node, TAG);
		// The file name is null when the node has no location.
		info = new OperationHandler(node.getAttribute("name"), node.location == null ? null : node.location.fileName);
		info.title = node.getAttribute("title");
		// description is read first and desc only when description is absent.
		info.description = node.getAttribute("description") != null ? node.getAttribute("description") : node.getAttribute("desc");
		info.database = node.getAttribute("database");
		info.containerName = node.getAttribute("container");
		info.role = node.getAttribute("role");
		info.user = node.getAttribute("user");
		if (node.getAttribute("methods") != null) {
			info.setMethods(node.getAttribute("methods"));
		}
		for (int i = 0; i < node.getChildren().size(); i++) {
			ScriptNode child = (ScriptNode) node.getChildren().get(i);
			// A child with no text is scanned as an empty string, so it adds no columns.
			Matcher m = COLUMN.matcher(child.text == null ? "" : child.text);
			while (m.find()) {
				// Each match yields a new column; output goes to outputs, input to inputs, and
				// attr to columns.
				InfoColumn column = new InfoColumn();
				column.name = m.group(2);
				// xs:type, key, desc, columnsize, isnullable and required describe a column (OData)
				for (Matcher a = ATTRIBUTE.matcher(m.group(3)); a.find();) {
					// Attribute names are lower-cased, so XS:Type and xs:type both set the data
					// type; names not listed below are ignored, and a columnsize that does not
					// parse becomes 0.
					String name = a.group(1).toLowerCase(), value = a.group(2);
					if (name.equals("xs:type")) column.dataType = value;
					else if (name.equals("key")) column.key = value.equalsIgnoreCase("true");
					else if (name.equals("desc")) column.description = value;
					else if (name.equals("columnsize")) column.length = Platform.toInt(value, 0);
					else if (name.equals("isnullable")) column.nullable = !value.equalsIgnoreCase("false");
					else if (name.equals("required")) column.required = value.equalsIgnoreCase("true");
					else if (name.equals("default")) column.defaultValue = value;
				}
				(m.group(1).equals("output") ? info.outputs : m.group(1).equals("input") ? info.inputs : info.columns).add(column);
			}
		}
	}

	public OperationHandler getInfo() { return info; }

	/**
	 * The info block only describes the operation, so executing it has no effect.
	 */
	@Override
	public void execute(ScriptContext context) throws ExecException { }
}
