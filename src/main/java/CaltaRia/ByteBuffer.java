/*
 * getBuffer returns the backing array, which is longer than the data; size() gives the data's
 * length.
 */
package CaltaRia;

/**
 * Growable byte buffer filled one byte at a time; getBuffer() is the backing array.
 */
class ByteBuffer extends ByteArrayBuilder
{
	public void append(byte value)
	{
		write(value);
	}

	public byte[] getBuffer()
	{
		return buf;
	}
}
