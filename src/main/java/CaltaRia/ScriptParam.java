/*
 * Evaluates script text in one left-to-right pass: escapes are copied through, each bracketed ref
 * is cut out with split and handed to evaluateRef, and all other characters are copied as they
 * are. evaluateRef splits a ref on top-level '|' into a field and formatter calls, gets a first
 * value from a static call, a plain context lookup or the first formatter, then pipes it through
 * the remaining formatters. split is the shared scanner that skips quoted and nested text.
 */
package CaltaRia;

/**
 * An attribute value or text of a script: literal text with "[ref]" parts, each replaced by the
 * value of that item reference when evaluated ("[name]" reads the current item, "[item.name]"
 * the named item; "\[" is a literal bracket). A ref that has no value gives "".
 *
 * A ref may name formatters after it, "[ref | name(param, 'param') | name2()]" (FieldFormatter),
 * and may be a static Java function call, "[java.lang.Math.max(3, [n])]".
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
				// A backslash skips whatever character follows, so "\[" is not counted; this test
				// skips after any backslash, while evaluate treats only three characters as
				// escaped.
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
			// Only \[, \] and \\ are escapes; a backslash before any other character stays in the
			// output, so "a\b" evaluates to "a\b".
			if (c == '\\' && i + 1 < text.length() && (text.charAt(i + 1) == '[' || text.charAt(i + 1) == ']' || text.charAt(i + 1) == '\\')) {
				sb.append(text.charAt(++i));
			} else if (c == '[') {
				// Nested brackets and parentheses are skipped, so in "[max(3, [n])]" the search
				// ends at the last bracket, not the one after n.
				int end = split(text, i + 1, ']', null);
				if (end < 0) {
					throw new ParseException("rsb:expression", "Missing ] in \"" + text + "\".", node);
				}
				String value = evaluateRef(context, text.substring(i + 1, end).trim());
				sb.append(value == null ? "" : value);
				// The loop's increment then moves past the closing bracket.
				i = end;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The index of the first c at or after from that is outside quotes, brackets and parentheses,
	 * or -1; each part before such a c is added to parts when given.
	 */
	static int split(String text, int from, char c, java.util.Vector parts)
	{
		int depth = 0;
		char quote = 0;
		for (int i = from; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (quote != 0) {
				// Inside quotes only the same quote mark ends them; there is no escape within
				// quoted text.
				quote = ch == quote ? 0 : quote;
			} else if (ch == c && depth == 0) {
				if (parts == null) {
					return i;
				}
				parts.add(text.substring(from, i));
				from = i + 1;
			} else if (ch == '\'' || ch == '"') {
				// Quotes count only inside brackets or parentheses or when collecting parts; in a
				// top-level search for ']', an apostrophe as in "[o'neil]" is an ordinary
				// character.
				quote = depth > 0 || parts != null ? ch : 0;
			} else if (ch == '[' || ch == '(') {
				depth++;
			} else if (ch == ']' || ch == ')') {
				depth--;
			}
		}
		if (parts != null) {
			// The last part runs to the end of the text, so k separators give k+1 parts and an
			// empty text gives one empty part; with parts given the result is always -1.
			parts.add(text.substring(from));
		}
		return -1;
	}

	/** The formatter parameters of "name(a, b)" (null without parentheses), and the name in name[0]. */
	private java.util.Vector parameters(String call, String[] name)
	{
		int open = call.indexOf('(');
		name[0] = (open < 0 ? call : call.substring(0, open)).trim();
		// No parentheses, or text after the closing one, gives null parameters rather than an
		// empty list.
		if (open < 0 || !call.trim().endsWith(")")) {
			return null;
		}
		// Cuts at the last ')', so nested calls stay whole: "f(a, g(b))" gives the inner text "a,
		// g(b)".
		String inner = call.substring(open + 1, call.lastIndexOf(')'));
		java.util.Vector params = new java.util.Vector();
		java.util.Vector texts = new java.util.Vector();
		// "f()" gives an empty list while "f" gives null, so a formatter can tell the two apart.
		if (inner.trim().length() > 0) {
			split(inner, 0, ',', texts);
		}
		for (int p = 0; p < texts.size(); p++) {
			params.add(new FormatterParameter((String) texts.get(p), node));
		}
		return params;
	}

	private String evaluateRef(ScriptContext context, String ref) throws ExecException
	{
		java.util.Vector parts = new java.util.Vector();
		split(ref, 0, '|', parts);
		String field = ((String) parts.get(0)).trim();
		String[] name = new String[1];
		String value;
		// The last dot before any '(' divides class from method: for "java.lang.Math.max(3, [n])"
		// the class is "java.lang.Math" and the method "max".
		int dot = field.lastIndexOf('.', field.indexOf('(') < 0 ? field.length() : field.indexOf('('));
		// dot > 0 requires a dotted name, so "f(x)" without a dot is not treated as a static call.
		if (field.endsWith(")") && dot > 0) {
			java.util.Vector params = parameters(field.substring(dot + 1), name);
			value = new FieldFormatter(name[0], params, ref, node).evaluateStaticFunction(context, field.substring(0, dot), name[0]);
		} else if (parts.size() == 1) {
			// With no formatters the ref is a plain lookup and returns early, skipping the loop
			// below.
			return context.getValue(field);
		} else {
			java.util.Vector params = parameters((String) parts.get(1), name);
			Object[] split = context.splitRef(field);
			// The first formatter is given the item and field name from splitRef rather than a
			// looked-up value; when splitRef finds no item, an empty ItemNode stands in.
			ItemNode item = split[0] == null ? new ItemNode() : (ItemNode) split[0];
			value = new FieldFormatter(name[0], params, ref, node).evaluate(context, item, false, (String) split[1], 2);
			// Removing the field shifts the list so the loop from index 1 starts at the second
			// formatter; in the static-call branch the field is still first, so every formatter
			// runs.
			parts.remove(0);
		}
		for (int f = 1; f < parts.size(); f++) {
			java.util.Vector params = parameters((String) parts.get(f), name);
			value = new FieldFormatter(name[0], params, ref, node).formatValue(context, value);
		}
		return value;
	}

	public String toString() { return text; }
}
