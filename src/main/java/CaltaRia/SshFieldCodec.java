/*
 * Reads and writes single fields of channel-request byte messages. decodeField walks a message
 * with a ByteInput and returns the type byte, channel id, request name or reply flag directly. Any
 * other field has its format found in the static table under request name and field; the format
 * lists the fields to read in order, and the last one read is the result. encodeField writes one
 * typed value after the given bytes and returns the combined array.
 */
package CaltaRia;

import java.math.BigInteger;
import java.util.Hashtable;

class SshFieldCodec extends TextConstants {

	private static Hashtable formats = new Hashtable();

	/**
	 * For any type byte other than 98, fieldName itself must be a format beginning with '%', such
	 * as "%s,i".
	 */
	public static byte[] decodeField(byte[] channelRequest, String fieldName)
	{
		ByteInput bi = new ByteInput(channelRequest);

		String formatstring = fieldName;

		byte bMessageType = bi.readByte();
		if (fieldName.equalsIgnoreCase("sshCommand")) {
			return new byte[] { bMessageType };
		}

		// Only type 98 has the fixed header of channel id, request name and reply flag; these are
		// consumed first, so formats start right after them.
		switch (bMessageType) {
		case 98:
			int nRecipientChannel = bi.readInt();
			if (fieldName.equalsIgnoreCase("channelId")) {
				return ByteArrays.toBytes("" + nRecipientChannel);
			}

			String requestname = bi.readString();

			if (fieldName.equalsIgnoreCase("requestType")) {
				return ByteArrays.toBytes(requestname);
			}

			boolean bWantReply = bi.readBoolean();
			if (fieldName.equalsIgnoreCase("wantsReply")) {
				return ByteArrays.toBytes("" + bWantReply);
			}

			if (!fieldName.startsWith("%")) {
				// Lookup keys are "request:field" in lower case, e.g. "pty-req:terminalheightrows"
				// maps to "%s,i,i", which reads the terminal type and width and returns the
				// height.
				String key = (requestname + ":" + fieldName).toLowerCase();
				if (!formats.containsKey(key)) {
					throw new BaseException(1500, "Cannot read parameter: field name unknown.");
				}
				formatstring = (String) CollectionUtil.get(formats, key);
			}
		}

		// The leading '%' is dropped and the codes are split on commas. Earlier codes only move
		// past their fields. Numbers come back as decimal text bytes, so an int 80 becomes the
		// bytes of "80".
		String[] fieldformats = ByteArrays.split(formatstring.substring(1), ",", true);

		byte[] value = EMPTY_BYTES;
		for (int i = 0; i < fieldformats.length; i++) {
			String s = fieldformats[i];
			if ((s.equalsIgnoreCase("s")) || (s.equalsIgnoreCase("m"))) {
				value = bi.readBlob();
				continue;
			}

			if (s.equalsIgnoreCase("i")) {
				value = ByteArrays.toBytes("" + bi.readInt());
				continue;
			}

			if (s.equalsIgnoreCase("l")) {
				value = ByteArrays.toBytes("" + bi.readLong());
				continue;
			}

			if (s.equalsIgnoreCase("b")) {
				value = ByteArrays.toBytes("" + bi.readByte());
				continue;
			}

			// An 'f' code reads a boolean; codes after it are still read.
			if (s.equalsIgnoreCase("f")) {
				value = ByteArrays.toBytes("" + bi.readBoolean());
				continue;
			}

			throw new BaseException(1500, "Cannot read parameter: field type unknown.");
		}

		return value;
	}

	public static String decodeFieldString(byte[] channelRequest, String fieldName)
	{
		byte[] data = decodeField(channelRequest, fieldName);

		return ByteArrays.toText(data);
	}

	public static byte[] encodeField(byte[] data, String typestring, String value)
	{
		ByteInput bi = new ByteInput();
		if (data != null) {
			bi.writeBytes(data);
		}

		// A "0x" prefix switches numeric parsing to base 16 from the third character, so "0x1F"
		// writes 31; "f" ignores this and uses Boolean.parseBoolean.
		int start = 0;
		int radix = 10;
		if (value.startsWith("0x")) {
			start = 2;
			radix = 16;
		}

		if (typestring.equalsIgnoreCase("s")) {
			bi.writeString(value);
		} else if (typestring.equalsIgnoreCase("sb")) {
			// sb passes the text's bytes through ByteArrays.pack(8, ...) before writing them as a
			// blob, whereas s writes the text with writeString.
			bi.writeBlob(ByteArrays.pack(8, ByteArrays.toBytes(value)));
		} else if (typestring.equalsIgnoreCase("m")) {
			// BigInteger.toByteArray gives big-endian two's-complement bytes, adding a leading
			// zero byte when the top bit of a positive value is set.
			bi.writeBlob(new BigInteger(value.substring(start), radix).toByteArray());
		} else if (typestring.equalsIgnoreCase("l")) {
			bi.writeLong(ByteArrays.parseLong(value.substring(start), radix));
		} else if (typestring.equalsIgnoreCase("i")) {
			// i and b parse as long and then cast, keeping only the low 32 or 8 bits, so "0x1FF"
			// as b writes 0xFF.
			bi.writeInt((int) ByteArrays.parseLong(value.substring(start), radix));
		} else if (typestring.equalsIgnoreCase("b")) {
			bi.writeByte((byte) ByteArrays.parseLong(value.substring(start), radix));
		} else if (typestring.equalsIgnoreCase("f")) {
			bi.writeBoolean(Boolean.parseBoolean(value));
		} else {
			throw new BaseException(1500, "Cannot write parameter: field type unknown.");
		}

		return bi.toByteArray();
	}

	static {
		// Each format repeats the codes of the fields before it, so later fields of a request have
		// longer formats; keys are lower case to match the lowered lookup key.
		CollectionUtil.put(formats, "pty-req:terminaltype", "%s");
		CollectionUtil.put(formats, "pty-req:terminalwidthcharacters", "%s,i");
		CollectionUtil.put(formats, "pty-req:terminalheightrows", "%s,i,i");
		CollectionUtil.put(formats, "pty-req:terminalwidthpixels", "%s,i,i,i");
		CollectionUtil.put(formats, "pty-req:terminalheightpixels", "%s,i,i,i,i");
		CollectionUtil.put(formats, "pty-req:terminalmodes", "%s,i,i,i,i,s");
		CollectionUtil.put(formats, "x11-req:singleconnection", "%f");
		CollectionUtil.put(formats, "x11-req:x11authprotocol", "%f,s");
		CollectionUtil.put(formats, "x11-req:x11authcookie", "%f,s,s");
		CollectionUtil.put(formats, "x11-req:x11screennumber", "%f,s,s,i");
		CollectionUtil.put(formats, "env:variablename", "%s");
		CollectionUtil.put(formats, "env:variablevalue", "%s,s");
		CollectionUtil.put(formats, "exec:command", "%s");
		CollectionUtil.put(formats, "exit-status:status", "%i");
		CollectionUtil.put(formats, "exit-signal:signalname", "%s");
		CollectionUtil.put(formats, "exit-signal:coredumped", "%s,f");
		CollectionUtil.put(formats, "exit-signal:errormessage", "%s,f,s");
		CollectionUtil.put(formats, "exit-signal:language", "%s,f,s,s");
		CollectionUtil.put(formats, "subsystem:subsystem", "%s");
		CollectionUtil.put(formats, "xon-xoff:clientcando", "%f");
		CollectionUtil.put(formats, "signal:signalname", "%s");
	}

	public static String toHex(byte[] data)
	{
		// toHex unpacks with ByteArrays.unpack(8, ...) before hex encoding; fromHex decodes hex
		// and then packs.
		data = ByteArrays.unpack(8, data);

		return ByteArrays.toHexString(data);
	}

	public static byte[] fromHex(String hex)
	{
		byte[] keyData = ByteArrays.fromHexString(hex);
		return ByteArrays.pack(8, keyData);
	}

	public static ByteInput encodeByte(byte b)
	{
		ByteInput bi = new ByteInput();
		// Two zero integer fields are written ahead of the byte, and the ByteInput itself is
		// returned rather than its bytes.
		bi.writeInt(0);
		bi.writeUInt32(0);
		bi.writeByte(b);
		return bi;
	}
}
