/*
 * Declares the "first" keyword under its four names in TAG and passes the node and TAG to
 * BlockKeyword.
 */
package CaltaRia;

/**
 * The first keyword: its children run once, before the first row or item.
 */
public class FirstHandler extends BlockKeyword
{
	static final KeywordTable TAG = new KeywordTable("first", "rsb:first", "api:first", "arc:first");

	public FirstHandler(ScriptNode node)
	{
		super(node, TAG);
	}
}
