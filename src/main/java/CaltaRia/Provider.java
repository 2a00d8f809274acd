package CaltaRia;

/**
 * Marks a source of values.
 */
interface Provider {
}
