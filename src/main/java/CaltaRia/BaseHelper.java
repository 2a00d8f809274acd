/*
 * Declares a helper type that adds nothing to what AbstractHelper provides.
 */
package CaltaRia;

public class BaseHelper extends AbstractHelper {
}
