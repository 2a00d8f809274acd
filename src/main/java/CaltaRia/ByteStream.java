/*
 * Holds one array with a write end (count) and a read position. Writes grow the array and never
 * move the position. Reads may interleave with writes as long as they stay below count.
 */
package CaltaRia;

/**
 * A byte buffer written at its end and read from a position, big-endian. Reading past the end is
 * a COMPRESSION_ERROR, as a header block cut short is.
 */
class ByteStream
{
	private byte[] data;
	private int count;
	private int position;

	public ByteStream()
	{
		data = new byte[64];
	}

	public ByteStream(byte[] content)
	{
		// The content is cloned, and reading starts at its first byte.
		data = content.clone();
		count = content.length;
	}

	public void write(byte[] b, int offset, int length)
	{
		if (count + length > data.length)
		{
			// Capacity at least doubles, or grows enough to fit one large write.
			byte[] grown = new byte[Math.max(data.length * 2, count + length)];
			System.arraycopy(data, 0, grown, 0, count);
			data = grown;
		}
		System.arraycopy(b, offset, data, count, length);
		count += length;
	}

	public void write(byte[] b)
	{
		write(b, 0, b.length);
	}

	public void append(byte b)
	{
		write(new byte[] { b }, 0, 1);
	}

	public void writeByte(int b)
	{
		append((byte) b);
	}

	public void writeInt(int value)
	{
		// Most significant byte first: 0x01020304 writes 01 02 03 04.
		write(new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value });
	}

	public byte[] toByteArray()
	{
		byte[] copy = new byte[count];
		System.arraycopy(data, 0, copy, 0, count);
		return copy;
	}

	public int position()
	{
		return position;
	}

	public byte peek(int index)
	{
		// peek checks only against the written count, not the read position, so it can look at
		// bytes already read.
		if (index >= count)
			throw new BaseException(1, "COMPRESSION_ERROR: Received header block is truncated");
		return data[index];
	}

	public byte readByte()
	{
		return peek(position++);
	}

	public int readInt()
	{
		byte[] b = readBytes(4);
		return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
	}

	public byte[] readBytes(int length)
	{
		if (length > count - position)
			throw new BaseException(1, "COMPRESSION_ERROR: Received header block is truncated");
		byte[] b = new byte[length];
		System.arraycopy(data, position, b, 0, length);
		position += length;
		return b;
	}

	public byte[] readRemaining()
	{
		// Reads everything that is left, giving an empty array when everything has been read.
		return readBytes(count - position);
	}
}
