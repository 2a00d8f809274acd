package CaltaRia;

/**
 * Marks a callback of the driver.
 */
public interface BaseCallback {
}
