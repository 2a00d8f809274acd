/*
 * Builds DER output in memory. write and writeInteger append elements; closeWithTag wraps
 * everything written so far into one element, so two integers followed by closeWithTag(0x30) give
 * a SEQUENCE of them.
 */
package CaltaRia;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * DER output: elements are appended; closeWithTag wraps all written so far in one element.
 */
class Encoder
{
	private ByteArrayOutputStream out = new ByteArrayOutputStream();

	// tag, DER length, content
	static byte[] tagged(int tag, byte[] content)
	{
		ByteArrayOutputStream element = new ByteArrayOutputStream();
		element.write(tag);
		int length = content.length;
		// Lengths below 128 take one byte; longer ones take 0x80 plus a count, then the length
		// big-endian, so 300 gives 0x82 0x01 0x2C.
		if (length < 0x80) {
			element.write(length);
		} else {
			int count = length > 0xffffff ? 4 : length > 0xffff ? 3 : length > 0xff ? 2 : 1;
			element.write(0x80 | count);
			for (int i = count - 1; i >= 0; i--) {
				element.write(length >> (8 * i));
			}
		}
		element.write(content, 0, length);
		return element.toByteArray();
	}

	public void write(byte[] data)
	{
		out.write(data, 0, data.length);
	}

	// the shortest two's complement form
	public void writeInteger(int value, int tag)
	{
		// BigInteger gives the shortest form with a sign bit, so 128 becomes 00 80 and -1 becomes
		// FF.
		write(tagged(tag, BigInteger.valueOf(value).toByteArray()));
	}

	public void closeWithTag(int tag)
	{
		byte[] content = toByteArray();
		// The buffer is cleared before the wrapped element is written back, so the result is the
		// single new element.
		out.reset();
		write(tagged(tag, content));
	}

	public void writeValue(int tag)
	{
		closeWithTag(tag);
	}

	public byte[] toByteArray()
	{
		return out.toByteArray();
	}
}
