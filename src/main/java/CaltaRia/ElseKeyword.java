/*
 * Binds the else keyword to its names in the script markup.
 */
package CaltaRia;

/**
 * The else keyword: its children run when the select, call or restrict it is in did not
 * (no case matched, no rows, not authorized).
 */
public class ElseKeyword extends BlockKeyword
{
	/**
	 * The names the keyword answers to, one for each markup prefix.
	 */
	static final KeywordTable TAG = new KeywordTable("else", "rsb:else", "api:else", "arc:else");

	public ElseKeyword(ScriptNode node)
	{
		super(node, TAG);
	}
}
