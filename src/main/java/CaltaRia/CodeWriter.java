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

	public String toString() { return out.toString(); }
}
