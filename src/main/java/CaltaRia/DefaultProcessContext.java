package CaltaRia;

/**
 * The ProcessContext a ScriptSession runs with: ScriptOperations over the engine context of one
 * request, and resolve, which runs a script file.
 */
public class DefaultProcessContext extends ScriptOperations
{
	private RequestInfo request;

	public DefaultProcessContext(RequestInfo request)
	{
		super(request.context);
		this.request = request;
	}

	public RequestInfo getRequestInfo() { return request; }

	/**
	 * Runs the script file at the path; its text and rows go to the output of the run.
	 */
	@Override
	public void resolve(String path) throws ExecException
	{
		ScriptContext context = getSession();
		ExecOperation script = new ExecOperation(path, null);
		script.parse();
		context.pathStack.push(path);
		context.operationStack.push(path);
		try {
			script.execute(context);
		} finally {
			context.operationStack.pop();
			context.pathStack.pop();
		}
	}
}
