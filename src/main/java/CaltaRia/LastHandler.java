/*
 * Registers the "last" keyword in its bare spelling and three prefixed spellings; all behaviour
 * comes from BlockKeyword.
 */
package CaltaRia;

/**
 * The last keyword: its children run once, after the last row or item.
 */
public class LastHandler extends BlockKeyword
{
	static final KeywordTable TAG = new KeywordTable("last", "rsb:last", "api:last", "arc:last");

	public LastHandler(ScriptNode node)
	{
		super(node, TAG);
	}
}
