/*
 * When run, looks the operation up by name in the script context, then validates its configuration
 * and runs it through a ScriptOperations wrapper around that context.
 */
package CaltaRia;

/**
 * An operation named by neither a script file nor an address: a Java operation the context
 * finds by that name.
 */
public class UrlResource implements Resource
{
	private String name;

	public UrlResource(String name)
	{
		this.name = name;
	}

	public void execute(ScriptContext ctx) throws ExecException
	{
		FileOperation op = ctx.findOperation(name);
		// An unknown name fails with a FeedException of code rsb:call before anything runs.
		if (op == null) {
			throw new FeedException("rsb:call", "The operation " + name + " was not found.");
		}
		ProcessContext operations = new ScriptOperations(ctx);
		// validateConfig is called on the same wrapper before execute, so if it throws, execute
		// never runs.
		op.validateConfig(operations);
		op.execute(operations);
	}
}
