/*
 * Feed exception whose category argument is fixed to "Internal", so callers pass only the message.
 */
package CaltaRia;

public class InternalException extends FeedException {
	public InternalException(String message) {
		super("Internal", message);
	}
}
