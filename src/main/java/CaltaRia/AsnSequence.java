/*
 * Subclasses parse their own elements and call finishDecode, which marks the sequence complete.
 */
package CaltaRia;

/**
 * A DER SEQUENCE decoded as bytes arrive: decode reads the header, then decodeContent its
 * elements, which calls finishDecode once the last is complete.
 */
abstract class AsnSequence
{
	protected int tag;
	public boolean complete;

	public int decode(byte[] data, int offset)
	{
		int[] header = BinaryValue.readHeader(data, offset);
		// With no header yet, the same offset comes back, so the caller sees that nothing was
		// read.
		return header == null ? offset : decodeContent(data, header[2]);
	}

	protected abstract int decodeContent(byte[] data, int offset);

	protected int readTag(byte[] data, int offset)
	{
		// The mask turns a signed byte into 0 to 255; for example, -1 reads as 255.
		return data[offset] & 0xff;
	}

	protected int finishDecode(byte[] data, int offset)
	{
		complete = true;
		return offset;
	}

	public abstract void encode(AsnWriter output) throws ExceptionFormatter;
}
