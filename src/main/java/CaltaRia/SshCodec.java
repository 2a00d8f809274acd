/*
 * Builds the start of an outgoing packet and converts bytes to and from text by format name; any
 * format other than hex or base64 is taken as a charset name.
 */
package CaltaRia;

import java.util.Base64;

/**
 * Outgoing packets and the text forms of bytes: "hex", "base64" or a charset name.
 */
class SshCodec
{
	// 4 bytes of length and 1 of padding length, filled when the packet is sent, then the type
	public static ByteInput newPacket(byte type)
	{
		ByteInput packet = new ByteInput();
		packet.writeRaw(new byte[5]);
		packet.writeByte(type);
		// messageStart marks where the message type sits, after the five reserved bytes.
		packet.messageStart = 5;
		return packet;
	}

	public static byte[] convert(byte[] data, String format)
	{
		return fromText(convertToString(data, format));
	}

	public static String convertToString(byte[] data, String format)
	{
		if (format.equalsIgnoreCase("hex")) {
			return ByteArrays.toHex(data);
		}
		if (format.equalsIgnoreCase("base64")) {
			return Base64.getEncoder().encodeToString(data);
		}
		// Charset.forName throws for an unknown name, so a misspelled format fails here.
		return new String(data, java.nio.charset.Charset.forName(format));
	}

	// decodes text of the given format back to bytes
	public static byte[] convertWith(byte[] data, String format, String option)
	{
		// The input bytes are read as text first, and that text is then decoded by the format.
		String text = toText(data);
		if (format.equalsIgnoreCase("hex")) {
			return ByteArrays.fromHexString(text);
		}
		if (format.equalsIgnoreCase("base64")) {
			return Base64.getDecoder().decode(text);
		}
		return ByteArrays.encode(text, format);
	}

	public static String toText(byte[] data)
	{
		return ByteArrays.toText(data);
	}

	public static byte[] fromText(String text)
	{
		return ByteArrays.toBytes(text);
	}
}
