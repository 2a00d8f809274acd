/*
 * Gives the else keyword the ElseBlock type.
 */
package CaltaRia;

/**
 * The else keyword under the name restrict uses for it.
 */
public class ElseBlock extends ElseKeyword
{
	public ElseBlock(ScriptNode node)
	{
		super(node);
	}
}
