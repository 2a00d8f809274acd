/*
 * Carries a code beside the message and an optional cause through script and SQL execution;
 * getCode returns the code as given, null included.
 */
package CaltaRia;

/**
 * A script or SQL execution error. The code names the component or keyword that failed
 * (e.g. "rsb:call"); it may be empty. It is unchecked: the script keywords declare it under both
 * of its names (ExecException, FeedException) and call each other across them.
 */
public class ExecException extends RuntimeException
{
	private String code;

	public ExecException(String code, String message)
	{
		super(message);
		this.code = code;
	}

	/**
	 * Keeps the underlying failure as the cause, so its stack trace is reported with this error.
	 */
	public ExecException(String code, String message, Throwable cause)
	{
		super(message, cause);
		this.code = code;
	}

	public String getCode()
	{
		return this.code;
	}
}
