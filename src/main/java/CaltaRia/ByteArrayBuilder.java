/*
 * Gives names to ByteArrayOutputStream's writes. appendRange takes an end rather than a length:
 * appendRange(d, 2, 5) adds bytes 2, 3 and 4.
 */
package CaltaRia;

import java.io.ByteArrayOutputStream;

/**
 * Growable byte buffer.
 */
class ByteArrayBuilder extends ByteArrayOutputStream
{
	public void append(byte[] data, int offset, int length)
	{
		write(data, offset, length);
	}

	public void appendAll(byte[] data)
	{
		write(data, 0, data.length);
	}

	// from offset up to (not including) end
	public void appendRange(byte[] data, int offset, int end)
	{
		write(data, offset, end - offset);
	}

	public void clear()
	{
		reset();
	}
}
