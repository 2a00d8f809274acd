package CaltaRia;

public class CancelFlag {
    private boolean cancelled;

    // Flip the mark to 'cancelled' state.
    public void cancel () {
        cancelled = true;
    }
    
    /**
     * Throws TokenException once cancel() has run, and keeps throwing until reset() is called.
     */
    public void checkCancelled () throws Exception {
        if (cancelled) {
            throw new TokenException ();
        }
    }
    
    // Switch the flag to non-cancelled mode.
    public void reset () {
        cancelled = false;
    }
}
