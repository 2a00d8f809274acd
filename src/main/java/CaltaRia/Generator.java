package CaltaRia;

/**
 * Writes source text: the base of the code generators (CodeWriter for the compiled form,
 * JavaWriter and CSharpWriter for plain Java and C#). Chained calls return the writer.
 */
public abstract class Generator extends Generatable
{
	public void reportUnsupported(String name) throws ExecException { unsupported(name); }
	public void writeName(String name) throws ExecException { unsupported(name); }
	public void writeElement(String name) throws ExecException { unsupported(name); }
	public void emit(String name) throws ExecException { unsupported(name); }

	protected StringBuilder out = new StringBuilder();
	protected int indent = 0;
	protected boolean lineStart = true;

	public Generator append(String text)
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

	public Generator write(String text) { return append(text); }

	public Generator newLine()
	{
		out.append('\n');
		lineStart = true;
		return this;
	}

	public Generator newline() { return newLine(); }
	public Generator writeLine(String text) { return append(text).newLine(); }
	public Generator indent() { indent++; return this; }
	public Generator outdent() { indent--; return this; }
	public Generator increase() { return indent(); }
	public Generator decrease() { return outdent(); }
	public Generator unindent() { return outdent(); }

	/** The text between keywords: written with its "[ref]" parts evaluated. */
	public void writeText(String text)
	{
		writeLine("context.write(new ScriptParam(" + literal(text) + ", null).evaluate(context));");
	}

	/** Writes the value as a Java string literal. */
	public Generator quote(Object value) { return append(literal(String.valueOf(value))); }

	/** A Java string literal of the text. */
	public static String literal(String text)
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

	/** The source of a script value: null, or a ScriptParam of its text. */
	public String expression(ScriptParam value)
	{
		return value == null ? "null" : "new ScriptParam(" + literal(value.toString()) + ", null)";
	}

	/** The arguments of a keyword's run call: its class, its name, then its values, each followed by ",". */
	public Generator writeArguments(String keywordClass, String name, Object... args)
	{
		append(literal(name)).append(",");
		for (int i = 0; i < args.length; i++) {
			append(" ").append(args[i] instanceof ScriptParam || args[i] == null ? expression((ScriptParam) args[i]) : String.valueOf(args[i])).append(",");
		}
		return this;
	}

	/** As writeArguments, without the last ",". */
	public Generator appendArguments(String keywordClass, String name, Object... args)
	{
		return writeArguments(keywordClass, name, args).backspace(1);
	}

	public Generator backspace(int count)
	{
		out.setLength(Math.max(0, out.length() - count));
		return this;
	}

	public Generator location(ScriptNode node)
	{
		return append("// line " + node.sourceLine);
	}

	public Generator writeLineInfo(ScriptNode node) { return location(node); }
	public String contextVariable() { return "context"; }
	public Generator appendContext() { return append(contextVariable()); }
	public Generator writeLocationArgument() { return append("null"); }
	public Generator endStatement() { return append(";").newLine(); }
	public Generator endMember() { return this; }

	private int variables = 0;

	public String newVariable(String prefix) { return prefix + (++variables); }

	/** The format with "{n}" replaced by the n-th argument. */
	public Generator appendFormat(String format, String[] args)
	{
		for (int i = 0; i < args.length; i++) {
			format = format.replace("{" + i + "}", args[i]);
		}
		return append(format);
	}

	public String toString() { return out.toString(); }

	// ---- the names the keywords write with

	public Generator newLines(int count) { for (int i = 0; i < count; i++) newLine(); return this; }
	public Generator endLine() { return endStatement(); }
	public Generator indent(int count) { indent += count; return this; }
	public Generator removeLast(int count) { return backspace(count); }
	public Generator beginNode(ScriptNode node) { return location(node); }
	public Generator writeLocation(ScriptNode node) { return location(node); }
	public Generator writeNodeDebugPrint(ScriptNode node) { return location(node); }
	public Generator openBlock(String name) { return append("// " + name); }
	public Generator beginBlock(String name) { return openBlock(name).newLine(); }

	/** Ends a block opened with beginBlock. */
	public Generator end() { return this; }

	public String contextName() { return contextVariable(); }
	public String callerName() { return contextVariable(); }
	public Generator contextParam() { return appendContext(); }
	public Generator writeContext() { return appendContext(); }
	public Generator writeContextArg() { return appendContext(); }

	/** The name of the context inside the delegate being written. */
	public String pushContext() { return contextVariable(); }
	public Generator popContext() { return this; }
	public Generator popScope() { return this; }
	public Generator beginDelegate() { return this; }
	public Generator endDelegate() { return this; }

	/** A name for a local variable, as written. */
	public String name(String name) { return name; }
	public String uniqueName(String name) { return name; }
	public String declareVariable(String name) { return name; }
	public String variable(String name) { return name; }
	public Generator release(String name) { return this; }
	public Generator releaseName(String name) { return this; }
	public Generator releaseVariable(String name) { return this; }

	/** Writes "Type name = new Type(args" (without the closing parenthesis) and returns the name. */
	public String declareVar(String type, Object[] args)
	{
		String name = newVariable(Character.toLowerCase(type.charAt(0)) + type.substring(1));
		append(type + " " + name + " = new " + type + "(").arguments(args);
		return name;
	}

	public String newInstance(String type, Object... args)
	{
		String name = declareVar(type, args);
		append(")");
		return name;
	}

	public String writeInstance(String type, Object... args) { return newInstance(type, args); }

	/** "name(args)" without the closing parenthesis. */
	public Generator openCall(String name, Object... args) { return append(name + "(").arguments(args).append(")"); }

	public Generator writeCall(String type, String name, Object... args)
	{
		return writeArguments(type, name, args);
	}

	private Generator arguments(Object[] args)
	{
		for (int i = 0; i < args.length; i++) {
			append(i == 0 ? "" : ", ").append(args[i] instanceof ScriptParam || args[i] == null ? expression((ScriptParam) args[i]) : args[i] instanceof String ? literal((String) args[i]) : String.valueOf(args[i]));
		}
		return this;
	}

	public Generator writeFormat(String format, String[] args) { return appendFormat(format, args); }

	/** Declares the node the keyword is made from, in the compiled form. */
	public Generator getNodeWriter(ScriptNode node) { return this; }
	public Generator declare() { return this; }
}
