package CaltaRia;

/**
 * The text between the keywords of a script: written to the output with its "[ref]" parts
 * replaced.
 */
public class TextNode implements Executable
{
	private ScriptParam text;

	public TextNode(ScriptNode node)
	{
		this.text = new ScriptParam(node.text, node);
	}

	public String getName() { return "#text"; }

	@Override
	public void execute(ScriptContext context) throws ExecException
	{
		context.write(text.evaluate(context));
	}

	@Override
	public void generate(Generatable writer) throws ExecException
	{
		((Generator) writer).writeText(text.toString());
	}
}
