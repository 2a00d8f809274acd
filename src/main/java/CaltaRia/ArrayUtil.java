/*
 * clone gives a new array of the same bytes, and null input gives null.
 */
package CaltaRia;

/**
 * Array copies that keep null.
 */
public class ArrayUtil
{
	public static byte[] copyBytes(byte[] data)
	{
		return data == null ? null : (byte[]) data.clone();
	}
}
