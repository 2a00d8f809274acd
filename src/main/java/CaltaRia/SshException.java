/*
 * Carries a numeric code and a message, a cause, or both, through BaseException's constructors.
 */
package CaltaRia;

/**
 * Coded error of the SSH transport (135 means the operation would block).
 */
class SshException extends BaseException
{
	public SshException(int code, String message)
	{
		super(code, message);
	}

	public SshException(Exception cause)
	{
		super(cause);
	}

	public SshException(Exception cause, int code, String message)
	{
		super(cause, code, message);
	}
}
