package CaltaRia;

/**
 * Writes the Java source a script compiles to: one statement per keyword, inside a class whose
 * run method takes the engine context.
 */
public class CodeWriter extends Generator
{
	protected StringBuilder out = new StringBuilder();
	protected int indent = 0;
	protected boolean lineStart = true;

	public CodeWriter append(String text)
	{
		if (lineStart) {
			for (int i = 0; i < indent; i++) {
				out.append("  ");
			}
			lineStart = false;
		}
		out.append(text);
		return this;
	}

	public CodeWriter write(String text) { return append(text); }

	public CodeWriter newLine()
	{
		out.append('\n');
		lineStart = true;
		return this;
	}

	public CodeWriter newline() { return newLine(); }
	public CodeWriter writeLine(String text) { return append(text).newLine(); }
	public CodeWriter indent() { indent++; return this; }
	public CodeWriter outdent() { indent--; return this; }
	public CodeWriter increase() { return indent(); }
	public CodeWriter decrease() { return outdent(); }
	public CodeWriter unindent() { return outdent(); }

	/** A Java string literal of the text. */
	public static String quote(String text)
	{
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else if (c == '\t') {
				sb.append("\\t");
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	/** The text between keywords: written with its "[ref]" parts evaluated. */
	public void writeText(String text)
	{
		writeLine("context.write(new ScriptParam(" + quote(text) + ", null).evaluate(context));");
	}

	/** The source of a script value: null, or a ScriptParam of its text. */
	public String expression(ScriptParam value)
	{
		return value == null ? "null" : "new ScriptParam(" + quote(value.toString()) + ", null)";
	}

	/** The arguments of a keyword's run call: its class, its name, then its values, each followed by ",". */
	public CodeWriter writeArguments(String keywordClass, String name, Object... args)
	{
		append(quote(name)).append(",");
		for (int i = 0; i < args.length; i++) {
			append(" ").append(args[i] instanceof ScriptParam || args[i] == null ? expression((ScriptParam) args[i]) : String.valueOf(args[i])).append(",");
		}
		return this;
	}

	/** As writeArguments, without the last ",". */
	public CodeWriter appendArguments(String keywordClass, String name, Object... args)
	{
		return writeArguments(keywordClass, name, args).backspace(1);
	}

	public CodeWriter backspace(int count)
	{
		out.setLength(Math.max(0, out.length() - count));
		return this;
	}

	public CodeWriter location(ScriptNode node)
	{
		return append("// line " + node.sourceLine);
	}

	public CodeWriter writeLineInfo(ScriptNode node) { return location(node); }
	public String contextVariable() { return "context"; }
	public CodeWriter appendContext() { return append(contextVariable()); }
	public CodeWriter writeLocationArgument() { return append("null"); }
	public CodeWriter endStatement() { return append(";").newLine(); }
	public CodeWriter endMember() { return this; }

	private int variables = 0;

	public String newVariable(String prefix) { return prefix + (++variables); }

	/** The format with "{n}" replaced by the n-th argument. */
	public CodeWriter appendFormat(String format, String[] args)
	{
		for (int i = 0; i < args.length; i++) {
			format = format.replace("{" + i + "}", args[i]);
		}
		return append(format);
	}

	public String toString() { return out.toString(); }
}
