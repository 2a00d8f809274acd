/*
 * Decodes one DER element from a byte array that may still be filling. readHeader parses the tag
 * and length, and decode checks that the whole content has arrived, copies it and calls the
 * subclass hook. encode writes the tag and content back out. While decode returns the offset it
 * was given, the caller calls it again once more data has arrived.
 */
package CaltaRia;

/**
 * A DER primitive element (tag, length, content), decoded as bytes arrive: decode returns the
 * offset after the element and sets complete once all its bytes are there; until then it returns
 * the offset it was given. The decode() hook reads the content.
 */
abstract class BinaryValue
{
	protected int tag;
	protected byte[] content = Buffers.EMPTY;
	protected int contentLength;
	public boolean complete;

	// {tag, content length, content offset} of the element at offset, or null while incomplete
	static int[] readHeader(byte[] data, int offset)
	{
		// The tag and the first length byte must both be present; if they are not, the header is
		// incomplete rather than malformed.
		if (offset + 2 > data.length) {
			return null;
		}
		int length = data[offset + 1] & 0xff;
		int start = offset + 2;
		// In the long form the low seven bits count the length bytes: 0x82 0x01 0x00 gives length
		// 256, with the content at offset + 4.
		if (length >= 0x80) {
			int count = length & 0x7f;
			if (count == 0 || count > 4) {
				throw new ExceptionFormatter(446, "Error decoding.");
			}
			if (start + count > data.length) {
				return null;
			}
			for (length = 0; count > 0; count--) {
				length = (length << 8) | (data[start++] & 0xff);
			}
			// Four length bytes with the top bit set wrap to a negative int and are rejected.
			if (length < 0) {
				throw new ExceptionFormatter(446, "Error decoding.");
			}
		}
		return new int[] {data[offset] & 0xff, length, start};
	}

	public int decode(byte[] data, int offset)
	{
		int[] header = readHeader(data, offset);
		if (header == null || header[2] + header[1] > data.length) {
			return offset;
		}
		tag = header[0];
		contentLength = header[1];
		// The hook runs after content and contentLength are set, and complete is set only after it
		// returns, so a throwing hook leaves the element incomplete.
		content = Util.copyOf(data, header[2], contentLength);
		decode();
		complete = true;
		return header[2] + contentLength;
	}

	protected void decode() {}

	public void encode(Encoder writer) throws ExceptionFormatter
	{
		writer.write(Encoder.tagged(tag, content));
	}
}
