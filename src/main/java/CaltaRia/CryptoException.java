/*
 * A checked error for cryptographic failures, carrying only a message.
 */
package CaltaRia;

/**
 * A cipher, digest or random source failed or is not supported.
 */
public class CryptoException extends Exception
{
	public CryptoException(String message)
	{
		super(message);
	}
}
