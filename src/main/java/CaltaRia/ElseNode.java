/*
 * Gives the else keyword the ElseNode type.
 */
package CaltaRia;

/**
 * The else keyword under the name call uses for it; the parser makes this one, so each keyword
 * finds it under its own name.
 */
public class ElseNode extends ElseBlock
{
	public ElseNode(ScriptNode node)
	{
		super(node);
	}
}
