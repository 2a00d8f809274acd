/*
 * Runs scripts for one web request on top of ScriptOperations. resolve parses a script file, runs
 * it in a context derived from the session, forwards every row to the session's handler, and fills
 * the script's cache from the rows when it has a direct cache not yet written.
 */
package CaltaRia;

import java.util.Vector;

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
	 * Runs the script file at the path; its text and rows go to the output of the run. As
	 * ResourceLoader does for a called script, the rows are kept and go to the script's cache.
	 */
	@Override
	public void resolve(String path) throws ExecException
	{
		ScriptContext context = getSession();
		final ExecOperation script = new ExecOperation(path, null);
		// The script is parsed before the derived context is built and before it runs, so a parse
		// error leaves both stacks untouched.
		script.parse();
		final ResponseHandler output = context.getScriptHandler();
		final Vector rows = new Vector();
		ScriptContext run = context.derive(new ResponseHandler() {
			public void onResponse(ScriptContext rc, ItemNode row) throws ExecException {
				CacheElement cache = script.getCache();
				// Rows are collected only while the script has a cache with useDirectCache set
				// that has not been written yet.
				if (cache != null && !cache.isCacheWritten() && cache.useDirectCache) {
					// The first collected entry is a copy of the result node, ahead of the rows.
					if (rows.size() == 0) {
						rows.add(ItemNode.copyOf(rc.getResultNode(), false));
					}
					rows.add(ItemNode.copyOf(row, false));
				}
				if (output != null) {
					output.onResponse(rc, row);
				}
			}
		}, context.operation, context.flags, context.getCurrentItem());
		// Both stacks get the path for the length of the run; the finally block pops them in
		// reverse order even when the script throws.
		context.pathStack.push(path);
		context.operationStack.push(path);
		try {
			script.execute(run);
			// Runs only after a successful execute, so a failed run writes nothing to the cache.
			if (rows.size() > 0) {
				script.getCache().writeCachedVector(run, rows);
			}
		} finally {
			context.operationStack.pop();
			context.pathStack.pop();
		}
	}
}
