/*
 * Sends debug messages to the java.util.logging logger "CaltaRia" at level FINE.
 */
package CaltaRia;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Debug logging of the query engine, through java.util.logging ("CaltaRia" at FINE).
 */
class Log
{
    private static final Logger logger = Logger.getLogger("CaltaRia");
    /**
     * Read once when the class loads, so a later level change does not update it unless the field
     * is reassigned.
     */
    public static boolean debugEnabled = logger.isLoggable(Level.FINE);

    public static void debug(String message)
    {
        logger.fine(message);
    }
}
