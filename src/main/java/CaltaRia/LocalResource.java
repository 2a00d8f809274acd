package CaltaRia;

/**
 * A script file run in the context: its text and rows go where the context sends them.
 */
public class LocalResource implements Resource
{
	protected ScriptContext context;
	protected String path;
	protected String args;

	public LocalResource(ScriptContext context, String path)
	{
		this(context, path, null);
	}

	public LocalResource(ScriptContext context, String path, String args)
	{
		this.context = context;
		int q = path.indexOf('?');
		this.path = q < 0 ? path : path.substring(0, q);
		this.args = q < 0 ? args : path.substring(q + 1);
	}

	public void execute(ScriptContext ctx) throws ExecException
	{
		if (args != null && args.indexOf('=') > 0) {
			new UrlEncodedParser().parse(ctx.getReadNode(), args);
		}
		ExecOperation script = new ExecOperation(path);
		script.parse();
		ctx.pathStack.push(path);
		try {
			script.execute(ctx);
		} finally {
			ctx.pathStack.pop();
		}
	}
}
