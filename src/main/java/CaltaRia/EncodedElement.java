/*
 * Base for decoding a constructed DER element. decode reads the header and hands the content
 * offset to decodeAt; the subclass reads the parts and calls decodeContent, which sets complete.
 */
package CaltaRia;

/**
 * A constructed DER element decoded as bytes arrive: decode reads the header, then decodeAt its
 * parts, which calls decodeContent once they are complete.
 */
abstract class EncodedElement
{
	protected int tag;
	public boolean complete;

	public int decode(byte[] data, int offset)
	{
		int[] header = BinaryValue.readHeader(data, offset);
		// With an incomplete header the offset is returned unchanged, so the caller can retry once
		// more bytes arrive.
		return header == null ? offset : decodeAt(data, header[2]);
	}

	protected abstract int decodeAt(byte[] data, int offset);

	protected int decodeContent(byte[] data, int offset)
	{
		complete = true;
		return offset;
	}

	public abstract void write(ByteWriter out) throws EncodingException;
}
