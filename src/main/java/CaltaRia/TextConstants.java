/*
 * A single empty byte array that callers can share.
 */
package CaltaRia;

class TextConstants
{
	public static final byte[] EMPTY_BYTES = new byte[0];
}
