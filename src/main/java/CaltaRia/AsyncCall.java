/*
 * Runs one ScriptOperations call, by name or by FileOperation, on a background thread; fetch joins
 * that thread and returns its rows or rethrows its ExecException.
 */
package CaltaRia;

/**
 * A call opened with ProcessContext.openCall: it runs on its own thread once started, and
 * fetch waits for its rows.
 */
public class AsyncCall
{
	private ScriptOperations operations;
	private String operationName;
	private FileOperation operationRef;
	private InvokeParams input;
	private Thread thread;
	private InvokeParams[] rows;
	private ExecException error;

	public AsyncCall(ScriptOperations operations, String operationName, InvokeParams input)
	{
		this.operations = operations;
		this.operationName = operationName;
		this.input = input;
	}

	public AsyncCall(ScriptOperations operations, FileOperation operationRef, InvokeParams input)
	{
		this.operations = operations;
		this.operationRef = operationRef;
		this.input = input;
	}

	public synchronized void start()
	{
		// A second start does nothing, so fetch may follow start or be called alone.
		if (thread != null) {
			return;
		}
		thread = new Thread(new Runnable() {
			public void run() {
				try {
					rows = operationRef != null ? operations.callAndFetchRef(operationRef, input) : operations.callAndFetch(operationName, input);
				} catch (ExecException e) {
					error = e;
				}
			}
		});
		// As a daemon, a hung call does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	/** Starts the call if needed and waits for its rows. */
	public InvokeParams[] fetch() throws ExecException
	{
		start();
		try {
			// join makes the thread's writes to rows and error visible here; a RuntimeException in
			// the call leaves both null, so fetch then returns null.
			thread.join();
		} catch (InterruptedException e) {
			throw new FeedException("rsb:call", "The call was interrupted.", e);
		}
		if (error != null) {
			throw error;
		}
		return rows;
	}
}
