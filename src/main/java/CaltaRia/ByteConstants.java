/*
 * Each ending is a one-byte array, ready to write as it is.
 */
package CaltaRia;

/**
 * Line-ending bytes.
 */
class ByteConstants
{
	public static final byte[] CR = { 13 };
	public static final byte[] LF = { 10 };
}
