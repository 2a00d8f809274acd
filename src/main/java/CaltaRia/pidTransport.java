package CaltaRia;

import java.io.PrintStream;

/**
 * The log of a session: one line per entry ("level source: message"), to standard error unless
 * a stream is set.
 */
public class pidTransport
{
	private RequestCache cache;
	public PrintStream out = System.err;

	public pidTransport(RequestCache cache)
	{
		this.cache = cache;
	}

	public void log(String level, String message) { out.println(level + " " + message); }

	public void logMessage(String source, String level, String message) { log(level, source + ": " + message); }

	public void logException(String path, Exception e) { logException(path, null, e); }

	public void logException(String file, String script, Throwable e)
	{
		log("error", file + (script == null || script.length() == 0 ? "" : " " + script) + ": " + e.getMessage());
	}

	public void logError(String source, Exception e) { logException(source, null, e); }
	public void error(String message, Exception e) { logException(message, null, e); }
}
