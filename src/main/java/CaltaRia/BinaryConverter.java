package CaltaRia;

import java.util.Base64;

/**
 * Converts a binary value to its form on the wire: "base64" or "hex" text in the given encoding's
 * characters, or the bytes unchanged for any other encoding. With decode set, the value holds that
 * text and the bytes come back.
 */
class BinaryConverter
{
	public static byte[] convert(Object source, BinaryData data, boolean decode, String encoding, Object options) throws Exception
	{
		byte[] bytes = data.getBytes();
		// The encoding name matches in any case; for example, bytes {1, 2, 3} encode to "AQID",
		// and the MIME decoder skips line breaks in the text.
		if ("base64".equalsIgnoreCase(encoding))
			return decode ? Base64.getMimeDecoder().decode(bytes) : Base64.getEncoder().encode(bytes);
		if ("hex".equalsIgnoreCase(encoding))
			return decode ? ByteArrays.fromHexString(ByteArrays.toText(bytes)) : ByteArrays.toBytes(ByteArrays.toHex(bytes));
		// Any other encoding, whether decoding or not, returns the same array that was given.
		return bytes;
	}
}
