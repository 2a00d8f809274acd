package CaltaRia;

/**
 * The push keyword: hands the current item (the row of the call it stands in) to the output of
 * the script, where the rows of the script go (its caller, or the response writer at the top).
 */
public class PushKeyword extends BlockKeyword
{
	/**
	 * The keyword is accepted under any of these four tag names.
	 */
	static final KeywordTable TAG = new KeywordTable("push", "rsb:push", "api:push", "arc:push");

	public PushKeyword(ScriptNode node)
	{
		super(node, TAG);
	}

	@Override
	public void execute(ScriptContext context) throws ExecException
	{
		ResponseHandler output = context.getScriptHandler();
		// With no handler set, the item is dropped; otherwise the handler receives ItemNode.copyOf
		// of the current item, not the item itself.
		if (output != null) {
			output.onResponse(context, ItemNode.copyOf(context.getCurrentItem(), true));
		}
	}
}
