/*
 * Passes a code, message and optional cause straight to ExecException's constructors, adding no
 * state of its own.
 */
package CaltaRia;

/**
 * The script engine's name for an ExecException; handlers that catch ExecException catch it too.
 */
public class FeedException extends ExecException
{
	public FeedException(String code, String message)
	{
		super(code, message);
	}

	public FeedException(String code, String message, Throwable cause)
	{
		super(code, message, cause);
	}
}
