package CaltaRia;

/**
 * Root of the helper classes; it holds nothing itself.
 */
public abstract class AbstractHelper {
}
