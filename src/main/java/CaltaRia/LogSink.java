/*
 * Callback interface with three logging entry points; logEntry takes its level as a plain string.
 */
package CaltaRia;

/**
 * Logs exceptions and messages.
 */
public interface LogSink {
	public void logException(Exception exception);

	public void logMessage(String message);

	public void logEntry(String entry, String level);
}
