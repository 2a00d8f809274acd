/*
 * Holds two flags for a logged session. muted may be set directly by callers, while disposed only
 * goes from false to true through dispose.
 */
package CaltaRia;

/**
 * The connection session a SessionLogListener listens to: muted stops the forwarding, and a
 * disposed session is closed for logging.
 */
public class LogSession
{
	public boolean muted = false;
	private boolean disposed = false;

	public boolean isDisposed() { return disposed; }
	public void dispose() { disposed = true; }
}
