/*
 * Each call to toArray returns a new copy of the bytes added so far.
 */
package CaltaRia;

import java.io.ByteArrayOutputStream;

/**
 * A growing list of bytes.
 */
class ByteList
{
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public void add(byte b)
	{
		bytes.write(b);
	}

	public byte[] toArray()
	{
		return bytes.toByteArray();
	}
}
