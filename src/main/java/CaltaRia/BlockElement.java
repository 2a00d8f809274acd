/*
 * TAG lists the names this keyword answers to; BlockKeyword does the running.
 */
package CaltaRia;

/**
 * The block keyword: runs its children (a finally may follow it).
 */
public class BlockElement extends BlockKeyword
{
	static final KeywordTable TAG = new KeywordTable("block", "rsb:block", "api:block", "arc:block");

	public BlockElement(ScriptNode node)
	{
		super(node, TAG);
	}
}
