/*
 * Trims a parameter's text, strips one pair of matching outer quotes, and keeps the rest as a
 * ScriptParam that evaluate and execute run against a context. toString returns the trimmed text
 * with its quotes.
 */
package CaltaRia;

/**
 * One parameter of a formatter or static function call: a quoted or plain text, which may hold
 * "[ref]" parts of its own.
 */
public class FormatterParameter
{
	private String text;
	private ScriptParam value;

	public FormatterParameter(String text, ScriptNode node)
	{
		this.text = text.trim();
		// The text counts as quoted when it has at least two characters and starts and ends with
		// the same ' or ": "'a b'" becomes a b, while "'a\"" is kept whole.
		boolean quoted = this.text.length() > 1 && (this.text.charAt(0) == '\'' || this.text.charAt(0) == '"') && this.text.endsWith(this.text.substring(0, 1));
		this.value = new ScriptParam(quoted ? this.text.substring(1, this.text.length() - 1) : this.text, node);
	}

	public String evaluate(ScriptContext ctx) throws FeedException
	{
		return value.evaluate(ctx);
	}

	public void execute(ScriptContext ctx) throws FeedException
	{
		// Evaluates only for the effects and drops the resulting text.
		value.evaluate(ctx);
	}

	public String toString()
	{
		return text;
	}
}
