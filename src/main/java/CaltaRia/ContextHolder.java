/*
 * Keeps the current Trace for each thread, so code deep inside a request can reach it without
 * having it passed along.
 */
package CaltaRia;

/**
 * The web request the current thread is serving, or null outside a request.
 */
public class ContextHolder
{
    private static final ThreadLocal<Trace> CURRENT = new ThreadLocal<Trace>();

    public static Trace current()
    {
        return CURRENT.get();
    }

    public static Trace getTrace() { return current(); }
    public static Trace currentTrace() { return current(); }
    public static Trace getCurrent() { return current(); }

    /**
     * Binds the request to the current thread; null ends it.
     */
    public static void set(Trace trace)
    {
        // Removing the entry rather than storing null drops the thread's entry, so a pooled thread
        // keeps nothing from a finished request.
        if (trace == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(trace);
        }
    }
}
