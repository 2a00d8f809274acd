/*
 * Runs only after setException hands it an error; execute then checks the code and runs the
 * children with an _error item pushed on the context's item stack.
 */
package CaltaRia;

/**
 * The catch keyword: when the error met by the keyword it is in has the code of its code
 * attribute ("*" or none for any), its children run with the error as their item (_code,
 * _message) and the error counts as handled.
 */
public class ExceptionHandler extends BlockKeyword
{
	static final KeywordTable TAG = new KeywordTable("catch", "rsb:catch", "api:catch", "arc:catch");
	private String code;
	private ExecException error;
	/**
	 * Set before the children start and cleared by each setException, so a matched error counts as
	 * handled even when a child throws.
	 */
	private boolean handled = false;

	public ExceptionHandler(ScriptNode node)
	{
		super(node, TAG);
		this.code = node.getAttribute("code");
	}

	public void setException(ExecException error)
	{
		this.error = error;
		this.handled = false;
	}

	public void setError(ExecException error) { setException(error); }

	/** Runs the handler in that context. */
	public void setContext(ScriptContext context) throws ExecException { execute(context); }

	public boolean isHandled() { return handled; }

	@Override
	public void execute(ScriptContext context) throws ExecException
	{
		// A null code or "*" matches any error; otherwise case is ignored, so "rsb:call" matches
		// an error coded "RSB:CALL" but never one with a null code.
		if (error == null || !(code == null || code.equals("*") || code.equalsIgnoreCase(error.getCode()))) {
			return;
		}
		ItemNode item = new ItemNode("_error");
		item.setValue("_code", error.getCode());
		item.setValue("_message", error.getMessage());
		handled = true;
		context.pushCurrentItem(item);
		try {
			super.execute(context);
		} finally {
			// Popped in finally so the pushed item never outlives the children, even when they
			// throw.
			context.popCurrentItem();
		}
	}
}
