package CaltaRia;

/**
 * Stand-in for a script of a remote engine. No remote engine is part of this project: the script is run
 * here, as a LocalResource.
 */
public class RemoteResource extends LocalResource
{
	public RemoteResource(ScriptContext context, String path) throws ExecException
	{
		super(context, path);
	}

	public RemoteResource(ScriptContext context, String path, String args) throws ExecException
	{
		super(context, path, args);
	}
}
