/*
 * Holds a numeric code beside the message, and codeOf reads that code back from any exception,
 * giving NO_CODE for other kinds.
 */
package CaltaRia;

/**
 * A protocol or transfer error with a numeric code (SSH, SFTP, HTTP/2, compression).
 * Unchecked, so it passes through event methods that declare nothing.
 */
public class BaseException extends RuntimeException
{
	/**
	 * The code of an error that carries no number of its own.
	 */
	public static final int NO_CODE = -1;

	private int code;

	public BaseException(int code, String message)
	{
		super(message);
		this.code = code;
	}

	public BaseException(String message)
	{
		this(NO_CODE, message);
	}

	public BaseException(Throwable cause, int code, String message)
	{
		super(message, cause);
		this.code = code;
	}

	/**
	 * Wraps another exception, keeping its code and message.
	 */
	public BaseException(Exception cause)
	{
		// The helpers are static because a this(...) call cannot use the object that is still
		// being built.
		this(cause, codeOf(cause), messageOf(cause));
	}

	public int getCode()
	{
		return this.code;
	}

	public static int codeOf(Exception e)
	{
		// For example, an IOException gives -1, and a BaseException made with code 5 gives 5.
		return e instanceof BaseException ? ((BaseException)e).getCode() : NO_CODE;
	}

	public static String messageOf(Exception e)
	{
		return SqlError.messageOf(e);
	}

	/**
	 * The text to show for an exception: its message, or its class and message when it has none.
	 */
	public static String describe(Exception e)
	{
		return Platform.errorMessage(e);
	}
}
