/*
 * Fixes the code rsb:validate and passes only the message on to FeedException.
 */
package CaltaRia;

/**
 * A property of an operation's configuration that is missing or has a value not allowed.
 */
public class ValidationException extends FeedException
{
	public ValidationException(String message)
	{
		super("rsb:validate", message);
	}
}
