/*
 * Carries the code and message of the ParseException it wraps, which it keeps as its cause.
 */
package CaltaRia;

/**
 * Access needs a login: the 401 answer is already committed.
 */
public class AuthRequiredException extends ExecException
{
	public AuthRequiredException(ParseException cause)
	{
		super(cause.getCode(), cause.getMessage(), cause);
	}
}
