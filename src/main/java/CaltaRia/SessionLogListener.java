/*
 * Passes log entries to the logger inherited from LogSinkBase while a LogSession is attached;
 * isOpen is true only while that session is set and not disposed.
 */
package CaltaRia;

class SessionLogListener extends LogSinkBase implements LogListener
{
    private LogSession session;
    
    public SessionLogListener(final LogContext context) {
        super(context);
        this.session = null;
    }
    
    public void setSession(final LogSession session) {
        this.session = session;
    }
    
    @Override
    protected boolean isOpen() {
        return this.session != null && !this.session.isDisposed();
    }
    
    @Override
    public void onLogEntry(final String source, final String message, final String module, final int level, final String threadName, final String details, final long timestamp, final String sessionId, final String connectionId, final String operation, final boolean isError, final String stackTrace) {
        // Reads session.muted, so setSession has to run before entries arrive; only message,
        // details and timestamp are passed on, and level 1 becomes the boolean argument.
        if (this.logger != null && !this.session.muted) {
            this.logger.log(message, level == 1, timestamp, details, "");
        }
    }
}
