/*
 * Pairs a numeric error code with a message through BaseException, and turns any exception into
 * text by handing it to the inherited describe.
 */
package CaltaRia;

/**
 * A coded error of the compression and key-decoding code; also formats any exception as text
 * (describe is inherited, format is the same).
 */
public class ExceptionFormatter extends BaseException
{
	public ExceptionFormatter(int code, String message)
	{
		super(code, message);
	}

	public static String format(Exception e)
	{
		return describe(e);
	}
}
