/*
 * Marker interface that adds no methods to EventHandler.
 */
package CaltaRia;

public interface ExtendedHandler extends EventHandler {
}
