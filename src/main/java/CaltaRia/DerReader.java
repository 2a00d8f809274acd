/*
 * Walks DER-encoded bytes from the front. readElement and the typed readers move the position past
 * one whole element and record its tag; readSequence moves into a SEQUENCE's content so the next
 * reads return its children. Errors are thrown with code 446.
 */
package CaltaRia;

import java.math.BigInteger;

/**
 * Reads DER elements one after another. readElement gives an element's content and keeps its tag
 * for getTag; readSequence steps into a SEQUENCE.
 */
class DerReader
{
	private byte[] data;
	private int position;
	private int tag;

	public DerReader(byte[] data)
	{
		this.data = data;
	}

	public boolean atEnd()
	{
		return position >= data.length;
	}

	/**
	 * Reads the byte at the position with no bounds check; call it only when atEnd is false.
	 */
	public int peekTag()
	{
		return data[position] & 0xff;
	}

	public int getTag()
	{
		return tag;
	}

	public byte[] readElement()
	{
		// The header gives the tag, the content length and the content offset; an element running
		// past the data is rejected before anything is copied.
		int[] header = BinaryValue.readHeader(data, position);
		if (header == null || header[2] + header[1] > data.length) {
			throw new ExceptionFormatter(446, "Error decoding: the element runs past the end of the data.");
		}
		tag = header[0];
		position = header[2] + header[1];
		return Util.copyOf(data, header[2], header[1]);
	}

	public void skipElement()
	{
		readElement();
	}

	public void readSequence()
	{
		int[] header = BinaryValue.readHeader(data, position);
		if (header == null || header[0] != 0x30) {
			throw new ExceptionFormatter(446, "Error decoding: SEQUENCE expected.");
		}
		tag = header[0];
		// Only the header is skipped, so the following calls read the sequence's children in
		// order.
		position = header[2];
	}

	public int readInteger()
	{
		// The content is read as signed two's complement; values wider than 32 bits keep only
		// their low 32 bits.
		return new BigInteger(readElement()).intValue();
	}

	// the bits without the leading count of unused bits
	public byte[] readBitString()
	{
		byte[] bits = readElement();
		// The first content byte is the count of unused bits; it is dropped here.
		return Util.copyOf(bits, 1, bits.length - 1);
	}

	public String readObjectIdentifier()
	{
		byte[] oid = readElement();
		// The first byte holds the first two arcs as 40 times the first plus the second, so 0x2A
		// (42) gives "1.2".
		StringBuilder text = new StringBuilder().append(oid[0] / 40).append('.').append(oid[0] % 40);
		long value = 0;
		for (int i = 1; i < oid.length; i++) {
			// Each later arc is built from 7-bit groups until a byte with the high bit clear; 0x86
			// 0x48 gives 6 * 128 + 72 = 840.
			value = (value << 7) | (oid[i] & 0x7f);
			if ((oid[i] & 0x80) == 0) {
				text.append('.').append(value);
				value = 0;
			}
		}
		return text.toString();
	}
}
