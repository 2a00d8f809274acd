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
	private static final Pattern COLUMN = Pattern.compile("<(input|output|attr)\\s+name=\"([^\"]+)\"");
	private OperationHandler info;

	public InfoNode(ScriptNode node)
	{
		super(node, TAG);
		info = new OperationHandler(node.getAttribute("name"), node.location == null ? null : node.location.fileName);
		info.title = node.getAttribute("title");
		info.description = node.getAttribute("description");
		info.role = node.getAttribute("role");
		info.user = node.getAttribute("user");
		if (node.getAttribute("methods") != null) {
			info.setMethods(node.getAttribute("methods"));
		}
		for (int i = 0; i < node.getChildren().size(); i++) {
			ScriptNode child = (ScriptNode) node.getChildren().get(i);
			Matcher m = COLUMN.matcher(child.text == null ? "" : child.text);
			while (m.find()) {
				ColumnInfo2 column = new ColumnInfo2();
				column.name = m.group(2);
				(m.group(1).equals("output") ? info.outputs : m.group(1).equals("input") ? info.inputs : info.columns).add(column);
			}
		}
	}

	public OperationHandler getInfo() { return info; }

	@Override
	public void execute(ScriptContext context) throws ExecException { }
}
