/*
 * Resolves a named operation from the script context in compile and runs it in execute, so compile
 * must succeed first.
 */
package CaltaRia;

/**
 * A "compiled://" operation: a class compiled from a script, or written in Java, found by its
 * name (a FileOperation) and run with the context's operation API.
 */
public class CompiledResource implements Resource
{
	private String name;
	private FileOperation operation;

	public CompiledResource(String name, String parseTemplate)
	{
		this.name = name;
	}

	public boolean isCompiled() { return operation != null; }

	public void compile(ScriptContext context) throws ExecException
	{
		// The looked-up result replaces any earlier operation before the null check, so a failed
		// recompile leaves isCompiled false.
		operation = context.findOperation(name);
		if (operation == null) {
			throw new FeedException("rsb:call", "The compiled operation " + name + " was not found.");
		}
	}

	public void execute(ScriptContext context) throws ExecException
	{
		// Without a prior successful compile, operation is null and this throws
		// NullPointerException; each run gets a fresh ScriptOperations over the context.
		operation.execute(new ScriptOperations(context));
	}
}
