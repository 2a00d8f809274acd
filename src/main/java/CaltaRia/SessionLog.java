/*
 * Writes log entries to standard error as a level, a space and the message, and every overload
 * builds its message and then calls log. Exceptions are logged at the error level with their
 * message, and a source or file name is put before a colon.
 */
package CaltaRia;

/**
 * The log of a session: one line per entry ("level source: message"), to standard error. It is
 * the "log.service" of a run.
 */
public class SessionLog implements LogSink
{
	private RequestCache cache;

	public SessionLog(RequestCache cache)
	{
		this.cache = cache;
	}

	public void log(String level, String message) { System.err.println(level + " " + message); }

	public void logException(Exception e) { log("error", e.getMessage()); }
	public void logMessage(String message) { log("info", message); }
	public void logEntry(String entry, String level) { log(level, entry); }

	public void logMessage(String source, String level, String message) { log(level, source + ": " + message); }

	public void logException(String path, Exception e) { logException(path, null, e); }

	public void logException(String file, String script, Throwable e)
	{
		// A null or empty script is left out: file a.rsb with script s gives "error a.rsb s: msg",
		// and without a script gives "error a.rsb: msg".
		log("error", file + (script == null || script.length() == 0 ? "" : " " + script) + ": " + e.getMessage());
	}

	public void logError(String source, Exception e) { logException(source, null, e); }
	public void error(String message, Exception e) { logException(message, null, e); }
}
