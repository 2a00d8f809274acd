/*
 * Parses the required value attribute of a case element into a TemplateExpression. At run time
 * matches compares it with the select's value, and generateCase emits a Java if block for it
 * instead.
 */
package CaltaRia;

/**
 * The case keyword of select: its children run when the value of the select equals its value
 * attribute.
 */
public class CaseKeyword extends BlockKeyword
{
	static final KeywordTable TAG = new KeywordTable("case", "rsb:case", "api:case", "arc:case");
	private TemplateExpression value;

	public CaseKeyword(ScriptNode node) throws ParseException
	{
		super(node, TAG);
		String text = node.getAttribute("value");
		// A missing value fails at parse time rather than when the select runs.
		if (text == null) {
			throw new ParseException(getName(), "The parameter value must be specified for " + getName() + ".", node);
		}
		this.value = new TemplateExpression(text, node);
	}

	public boolean matches(String selected, ScriptContext context) throws ExecException
	{
		// selected must be non-null, and the comparison is exact and case-sensitive.
		return selected.equals(value.evaluate(context));
	}

	public void generateCase(CodeWriter code, String matchStr, String foundSwitch) throws ExecException
	{
		// With matchStr "sel" this opens "if (sel.equals(<expression>)) {", and the children are
		// written indented inside it.
		code.appendFormat("if ({0}.equals(" + code.expression(value) + ")) ", new String[] { matchStr }).append("{").newLine().indent();
		if (foundSwitch != null) {
			code.appendFormat("{0} = true", new String[] { foundSwitch }).endStatement();
		}
		generate(code);
		code.outdent().append("}").newLine();
	}
}
