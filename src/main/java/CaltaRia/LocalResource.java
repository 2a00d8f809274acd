/*
 * Runs another script as a resource. Construction hands the context, the path and any argument
 * text to ResourceLoader, and execute runs the script in the given context with the flag true.
 * getModule exposes the module of the loader's delegate.
 */
package CaltaRia;

/**
 * A script run from its file (or resource://, jar://, database:// address) by a ResourceLoader,
 * in a child context of the caller's: its text goes to the caller's output and its rows to the
 * caller's handler.
 */
public class LocalResource extends ResourceLoader implements Resource
{
	public LocalResource(ScriptContext context, String path) throws ExecException
	{
		super(context, path);
	}

	public LocalResource(ScriptContext context, String path, String args) throws ExecException
	{
		super(context, path, args);
	}

	public void execute(ScriptContext context) throws ExecException { execute(context, true); }

	public ExecOperation getModule() { return delegate.getModule(); }
}
