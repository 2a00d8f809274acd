package CaltaRia;

/**
 * Writes text to the output of a context piece by piece.
 */
public class ChunkedWriter
{
	private ScriptContext context;

	public ChunkedWriter(ScriptContext context)
	{
		this.context = context;
	}

	public void write(String text) throws ExecException { context.write(text); }
}
