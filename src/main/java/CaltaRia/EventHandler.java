package CaltaRia;

/**
 * Marks a receiver of events.
 */
public interface EventHandler {
}
