package CaltaRia;

/**
 * Interface for logging messages.
 */
public interface LogSink2
{
    /**
     * Log a message with a code
     *
     * @param msg the string to be logged
     * @param code the code to be logged
     */
    public void logCode(int code, String msg);

    /**
     * Log an info message
     *
     * @param msg the string to be logged
     */
    public void logInfo(String msg);

    /**
     * Log a warning message
     *
     * @param msg the string to be logged
     */
    public void logWarning(String msg);

    /**
     * Log a debug message
     *
     * @param msg the string to be logged
     */
    public void logDebug(String msg);

    /**
     * Log an error message
     *
     * @param msg the string to be logged
     */
    public void logError(String msg);

    /**
     * Log a trace message
     *
     * @param msg the string to be logged
     */
    public void logTrace(String msg);

    /**
     * Flush all messages in the buffer.
     */
    public void flush();

    /**
     * Reset the log.
     */
    public void reset();

}
