/*
 * A checked exception for a failure to encode, carrying only a message.
 */
package CaltaRia;

class EncodingException extends Exception
{
	public EncodingException(String message)
	{
		super(message);
	}
}
