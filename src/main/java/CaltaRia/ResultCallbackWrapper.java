/*
 * Adapts ResponseHandler to RequestDispatcher by wrapping each row as a LogRequestCallback; with a
 * null dispatcher the rows are dropped.
 */
package CaltaRia;

/**
 * Hands the rows of a call to the caller's RequestDispatcher.
 */
public class ResultCallbackWrapper implements ResponseHandler
{
	private RequestDispatcher dispatcher;

	public ResultCallbackWrapper(RequestDispatcher dispatcher)
	{
		this.dispatcher = dispatcher;
	}

	public void onResponse(ScriptContext context, ItemNode row) throws ExecException
	{
		if (dispatcher != null) {
			dispatcher.onResult(new LogRequestCallback(row));
		}
	}
}
