/*
 * Base of loggers that keep a LogContext; subclasses report through isOpen whether entries may
 * still be written.
 */
package CaltaRia;

/**
 * A logger that writes entries to its log context while it is open (the abstract logger a
 * SessionLogListener is; the interface LogSink is another thing).
 */
abstract class LogSinkBase
{
	protected LogContext logger;

	protected LogSinkBase(LogContext context)
	{
		this.logger = context;
	}

	protected abstract boolean isOpen();
}
