/*
 * Keeps the script node and its resolved keyword name. execute and generate walk the node's
 * children in order and skip those with no content.
 */
package CaltaRia;

import java.util.Enumeration;

/**
 * A keyword that runs its child elements in order; the base of first, last, else, case and
 * block.
 */
public class BlockKeyword implements Executable
{
	protected ScriptNode node;
	protected String name;

	public BlockKeyword(ScriptNode node, KeywordTable table)
	{
		this.node = node;
		this.name = table.resolve(node);
	}

	public String getName() { return name; }

	@Override
	public void execute(ScriptContext context) throws ExecException
	{
		for (Enumeration e = node.getChildren().elements(); e.hasMoreElements();) {
			// Each child's content must be an Executable or null. An exception from a child ends
			// the walk, so the children after it do not run.
			Executable child = (Executable) ((ScriptNode) e.nextElement()).content;
			if (child != null) {
				child.execute(context);
			}
		}
	}

	@Override
	public void generate(Generatable writer) throws ExecException
	{
		for (Enumeration e = node.getChildren().elements(); e.hasMoreElements();) {
			Executable child = (Executable) ((ScriptNode) e.nextElement()).content;
			if (child != null) {
				child.generate(writer);
			}
		}
	}
}
