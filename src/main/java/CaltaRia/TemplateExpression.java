package CaltaRia;

/**
 * A script value with "[ref]" parts, under the name select uses for it (see ScriptParam).
 */
public class TemplateExpression extends ScriptParam
{
	public TemplateExpression(String text, ScriptNode node)
	{
		super(text, node);
	}
}
