/*
 * Callback that receives every field of one log entry in a single call, from the source and
 * message to the error flag and stack trace.
 */
package CaltaRia;

/**
 * Receives the log entries of a connection session.
 */
interface LogListener
{
	void onLogEntry(String source, String message, String module, int level, String threadName, String details, long timestamp, String sessionId, String connectionId, String operation, boolean isError, String stackTrace);
}
