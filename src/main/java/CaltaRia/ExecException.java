package CaltaRia;

/**
 * A script or SQL execution error. The code names the component or keyword that failed
 * (e.g. "rsb:call"); it may be empty.
 */
public class ExecException extends Exception
{
	private String code;

	public ExecException(String code, String message)
	{
		super(message);
		this.code = code;
	}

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
