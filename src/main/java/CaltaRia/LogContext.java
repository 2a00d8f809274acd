/*
 * Forwards log messages to a LogSink, one entry per message.
 */
package CaltaRia;

/**
 * Where a log listener writes: a LogSink (a session's log), one entry per message with its
 * details.
 */
public class LogContext
{
	private LogSink sink;

	public LogContext(LogSink sink)
	{
		this.sink = sink;
	}

	public void log(String message, boolean isError, long timestamp, String details, String extra)
	{
		// Details follow after a space when they are non-empty. Only the error flag picks the
		// level, "error" or "info"; the timestamp and extra do not reach the sink.
		sink.logEntry(message + (details == null || details.length() == 0 ? "" : " " + details), isError ? "error" : "info");
	}
}
