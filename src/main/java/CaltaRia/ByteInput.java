/*
 * One growable array serves both directions. length marks the end of the data; reads move position
 * toward it and fail past it, while writes grow the array and advance length. A received message
 * is read from a copy of its bytes, and an outgoing one is built by appending fields. setInt can
 * overwrite four bytes already written. Many methods are other names for the same read or write.
 */
package CaltaRia;

import java.io.UnsupportedEncodingException;

/**
 * Big-endian SSH wire buffer (RFC 4251 section 5): bytes, uint32, uint64, boolean, strings with a
 * uint32 length and mpints. Reads move a position from the start; writes append at the end.
 */
public class ByteInput
{
	private byte[] buffer;
	private int length;
	private int position;
	// where the message begins: after the 5 header bytes of an outgoing packet
	int messageStart;

	public ByteInput()
	{
		// A new builder starts with 256 bytes of room and no data.
		buffer = new byte[256];
	}

	public ByteInput(byte[] data)
	{
		this(data, 0, data.length);
	}

	public ByteInput(byte[] data, int offset, int count)
	{
		// The given range is copied, so later changes to data do not reach this buffer; reading
		// starts at 0.
		buffer = Util.copyOf(data, offset, count);
		length = count;
	}

	private void ensure(int count)
	{
		if (length + count > buffer.length) {
			// Capacity at least doubles, so a run of appends copies the data only a logarithmic
			// number of times.
			byte[] grown = new byte[Math.max(buffer.length * 2, length + count)];
			System.arraycopy(buffer, 0, grown, 0, length);
			buffer = grown;
		}
	}

	private void need(int count)
	{
		// A negative count is rejected too, as when readByteString reads a length of 0x80000000 or
		// more as a negative int.
		if (count < 0 || position + count > length) {
			throw new BaseException(1015, "Unexpected end of SSH packet data.");
		}
	}

	public byte readByte()
	{
		need(1);
		return buffer[position++];
	}

	public boolean readBoolean()
	{
		return readByte() != 0;
	}

	public int readInt()
	{
		need(4);
		int value = Util.getInt(buffer, position);
		position += 4;
		return value;
	}

	public long readUInt(int size)
	{
		// Reads big-endian: the bytes 01 02 with size 2 give 258. With size 8, a set top bit gives
		// a negative long.
		long value = 0;
		for (int i = 0; i < size; i++) {
			value = (value << 8) | (readByte() & 0xff);
		}
		return value;
	}

	public long readLong()
	{
		return readUInt(8);
	}

	/** One unsigned byte: the "short" fields the SFTP packets and TableHeader read. */
	public short readShort()
	{
		// Only one byte is read, so 0xFF gives 255.
		return (short) (readByte() & 0xff);
	}

	/** A size field: a uint32, as TableHeader reads it. */
	public int readSize()
	{
		return readInt();
	}

	public byte[] readBytes(int count)
	{
		need(count);
		byte[] value = Util.copyOf(buffer, position, count);
		position += count;
		return value;
	}

	public byte[] readByteString()
	{
		// The uint32 length comes first, then that many bytes.
		return readBytes(readInt());
	}

	public byte[] readBlob()
	{
		return readByteString();
	}

	public String readString()
	{
		return readText("UTF-8");
	}

	public String readText(String charset)
	{
		try {
			return new String(readByteString(), charset);
		} catch (UnsupportedEncodingException e) {
			throw new BaseException(e);
		}
	}

	public void skip(int count)
	{
		need(count);
		position += count;
	}

	public void rewind()
	{
		position = 0;
	}

	public int remaining()
	{
		return length - position;
	}

	public int getPosition()
	{
		return position;
	}

	public int position()
	{
		return position;
	}

	public void setPosition(int position)
	{
		// The new position is not checked; the next read's bounds check catches a position past
		// length.
		this.position = position;
	}

	public int getLength()
	{
		return length;
	}

	public int length()
	{
		return length;
	}

	// byteAt(0) is the message type
	public byte byteAt(int index)
	{
		// Offsets count from messageStart, not from the start of the buffer.
		return buffer[messageStart + index];
	}

	public byte[] getBuffer()
	{
		// Returns the backing array itself, which is usually longer than length.
		return buffer;
	}

	public byte[] getBytes(int offset, int count)
	{
		return Util.copyOf(buffer, offset, count);
	}

	public void copyTo(int offset, int count, byte[] target, int targetOffset)
	{
		System.arraycopy(buffer, offset, target, targetOffset, count);
	}

	public byte[] toByteArray()
	{
		return Util.copyOf(buffer, 0, length);
	}

	public byte[] toByteArray(int from)
	{
		return Util.copyOf(buffer, from, length - from);
	}

	public byte[] toByteArrayFrom(int from)
	{
		return toByteArray(from);
	}

	public void writeByte(byte value)
	{
		ensure(1);
		buffer[length++] = value;
	}

	public void writeInt8(int value)
	{
		writeByte((byte) value);
	}

	public void writeBoolean(boolean value)
	{
		writeByte((byte) (value ? 1 : 0));
	}

	public void writeInt(int value)
	{
		writeRaw(Util.intToBytes(value));
	}

	public void writeUInt32(int value)
	{
		writeInt(value);
	}

	public void writeLong(long value)
	{
		writeRaw(Util.longToBytes(value));
	}

	public void writeRawRange(byte[] data, int offset, int count)
	{
		ensure(count);
		System.arraycopy(data, offset, buffer, length, count);
		length += count;
	}

	public void writeRaw(byte[] data)
	{
		writeRawRange(data, 0, data.length);
	}

	public void writeBytes(byte[] data)
	{
		writeRaw(data);
	}

	public void writeRandom(int count)
	{
		writeRaw(Crypto.randomBytes(count));
	}

	public void writeByteStringRange(byte[] data, int offset, int count)
	{
		writeInt(count);
		writeRawRange(data, offset, count);
	}

	public void writeByteString(byte[] data)
	{
		writeByteStringRange(data, 0, data.length);
	}

	public void writeBlob(byte[] data)
	{
		writeByteString(data);
	}

	public void writeString(String text)
	{
		writeEncodedString(text, "UTF-8");
	}

	public void writeEncodedString(String text, String charset)
	{
		try {
			writeByteString(text.getBytes(charset));
		} catch (UnsupportedEncodingException e) {
			// A charset name the JVM does not know becomes a BaseException.
			throw new BaseException(e);
		}
	}

	// SFTP packets: the peeks and pokes take absolute buffer offsets, strings are uint32-length
	// byte strings, and a "short" is the one-byte type and text-hint field of SFTP v4+ ATTRS
	public byte getByte(int index) { return buffer[index]; }
	public byte getByteAt(int index) { return buffer[index]; }
	public int getInt(int index) { return Util.getInt(buffer, index); }
	public int getIntAt(int index) { return Util.getInt(buffer, index); }
	/**
	 * Overwrites four bytes in place at an absolute offset, big-endian, leaving length and
	 * position unchanged. setIntAt keeps the low 32 bits of its long.
	 */
	public void setInt(int index, int value) { System.arraycopy(Util.intToBytes(value), 0, buffer, index, 4); }
	public void setIntAt(int index, long value) { setInt(index, (int) value); }
	public byte[] buffer() { return buffer; }
	public byte[] slice(int offset, int count) { return getBytes(offset, count); }
	public void skipByte() { skip(1); }
	/**
	 * Writes only the low byte of value, the same as writeInt8.
	 */
	public void writeShort(int value) { writeInt8(value); }
	public byte[] readBytes() { return readByteString(); }
	public byte[] readBinary() { return readByteString(); }
	public byte[] readRaw(int count) { return readBytes(count); }
	public void readInto(byte[] target, int offset, int count) { need(count); System.arraycopy(buffer, position, target, offset, count); position += count; }
	public String readString(String charset) { return readText(charset); }
	public String readText() { return readString(); }
	public String readRawString() { return readText("ISO-8859-1"); }
	public void writeString(String text, String charset) { writeEncodedString(text, charset); }
	public void writeText(String text) { writeString(text); }
	public void writeRawString(String text) { writeEncodedString(text, "ISO-8859-1"); }
	public void writeBinary(byte[] data) { writeByteString(data); }
	public void writeBlock(byte[] data) { writeByteString(data); }
	public void writeBinaryRange(byte[] data, int offset, int count) { writeByteStringRange(data, offset, count); }
	public void writeBlockRange(byte[] data, int offset, int count) { writeByteStringRange(data, offset, count); }
	public void writeTypeByte(int value) { writeInt8(value); }
	public void writeByteValue(int value) { writeInt8(value); }
}
