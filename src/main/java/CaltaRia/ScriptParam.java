package CaltaRia;

/**
 * An attribute value or text of a script: literal text with "[ref]" parts, each replaced by the
 * value of that item reference when evaluated ("[name]" reads the current item, "[item.name]"
 * the named item; "\[" is a literal bracket). A ref that has no value gives "".
 */
public class ScriptParam
{
	private String text;
	private ScriptNode node;

	public ScriptParam(String text, ScriptNode node)
	{
		this.text = text == null ? "" : text;
		this.node = node;
	}

	/** Whether the value has a "[ref]" part, so it is known only at run time. */
	public boolean isExpression()
	{
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\\') {
				i++;
			} else if (text.charAt(i) == '[') {
				return true;
			}
		}
		return false;
	}

	public String evaluate(ScriptContext context) throws ExecException
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length() && (text.charAt(i + 1) == '[' || text.charAt(i + 1) == ']' || text.charAt(i + 1) == '\\')) {
				sb.append(text.charAt(++i));
			} else if (c == '[') {
				int end = text.indexOf(']', i);
				if (end < 0) {
					throw new ParseException("rsb:expression", "Missing ] in \"" + text + "\".", node);
				}
				String value = context.getValue(text.substring(i + 1, end).trim());
				sb.append(value == null ? "" : value);
				i = end;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public String toString() { return text; }
}
