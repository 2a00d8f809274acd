/*
 * Static helpers, many under several names that forward to a single implementation, so each group
 * behaves alike. Besides converting text and bytes, they cover hex, bit packing, hex chunk lengths
 * and splitting lists, with Platform doing the split and join work.
 */
package CaltaRia;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * Byte, text and list helpers of the SSH, SFTP, HTTP/2 and gzip code. Text and bytes convert
 * one char to one byte (ISO-8859-1), so any byte array comes back unchanged from its text.
 */
public class ByteArrays
{
    public static final byte[] EMPTY = new byte[0];

    public static boolean isEmpty(String s) { return Platform.isEmpty(s); }
    public static boolean isNullOrEmpty(String s) { return Platform.isEmpty(s); }
    public static boolean equalsIgnoreCase(String a, String b) { return Platform.equalsIgnoreCase(a, b); }

    /**
     * Whether the list holds the value; null matches only null.
     */
    public static boolean contains(String[] list, String value)
    {
        // A null list holds nothing, so the result is false.
        for (int i = 0; list != null && i < list.length; i++) {
            if (value == null ? list[i] == null : value.equals(list[i])) {
                return true;
            }
        }
        return false;
    }

    // ---- text and bytes

    public static byte[] toBytes(String text)
    {
        // Chars above 0xFF cannot be encoded and come out as '?', so only text made from bytes
        // round-trips.
        return text == null ? null : text.getBytes(StandardCharsets.ISO_8859_1);
    }

    public static byte[] textToBytes(String text) { return toBytes(text); }
    public static byte[] toByteArray(String text) { return toBytes(text); }
    public static byte[] parseBytes(String text) { return toBytes(text); }

    public static String toText(byte[] data)
    {
        return data == null ? null : new String(data, StandardCharsets.ISO_8859_1);
    }

    public static String bytesToText(byte[] data) { return toText(data); }
    public static String fromBytes(byte[] data) { return toText(data); }
    public static String formatBytes(byte[] data) { return toText(data); }

    /**
     * The text in the named charset; an unknown charset falls back to one byte a char.
     */
    public static byte[] encode(String text, String charset)
    {
        // getBytes throws UnsupportedEncodingException only for a charset name it does not know,
        // and that selects the fallback.
        try {
            return text.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            return toBytes(text);
        }
    }

    public static byte[] decodeBase64(String text)
    {
        // The MIME decoder skips line breaks and other characters outside the base64 alphabet
        // instead of failing.
        return Base64.getMimeDecoder().decode(text);
    }

    /**
     * Two lowercase hex digits a byte.
     */
    public static String toHex(byte[] data)
    {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; data != null && i < data.length; i++) {
            // The mask after the shift keeps a negative byte right: 0xA5 gives "a5". Null data
            // gives an empty string.
            buffer.append(Character.forDigit((data[i] >> 4) & 15, 16)).append(Character.forDigit(data[i] & 15, 16));
        }
        return buffer.toString();
    }

    public static String toHexString(byte[] data) { return toHex(data); }

    public static byte[] fromHexString(String hex)
    {
        // An odd-length string drops its last digit, and a pair that is not hex throws
        // NumberFormatException.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    // ---- arrays

    public static byte[] subArray(byte[] data, int offset, int length) { return Util.copyOf(data, offset, length); }
    public static byte[] copyRange(byte[] data, int offset, int length) { return Util.copyOf(data, offset, length); }

    /**
     * Null equals only null.
     */
    public static boolean areEqual(byte[] a, byte[] b)
    {
        return Arrays.equals(a, b);
    }

    public static boolean bytesEqual(byte[] a, byte[] b) { return areEqual(a, b); }

    public static int readInt(byte[] data, int offset) { return Util.getInt(data, offset); }

    /**
     * Packs units of the given bit width, held one a byte in their low bits, into consecutive
     * bits, the first unit in the high bits; 8-bit units come back as they are.
     */
    public static byte[] pack(int bits, byte[] units)
    {
        byte[] data = new byte[(units.length * bits + 7) / 8];
        // Bit i of the result is bit (bits - 1 - i % bits) of unit i / bits. With bits 6, the
        // units 0x3F and 0x01 give 111111 000001 0000, which is the bytes 0xFC 0x10, with the last
        // four bits zero.
        for (int i = 0; i < units.length * bits; i++) {
            int bit = (units[i / bits] >> (bits - 1 - i % bits)) & 1;
            data[i / 8] |= bit << (7 - i % 8);
        }
        return data;
    }

    /**
     * The reverse of pack: every whole unit of the given bit width, one a byte.
     */
    public static byte[] unpack(int bits, byte[] data)
    {
        // A trailing part shorter than a unit is dropped: two bytes with bits 6 give two units,
        // and 0xFC 0x10 unpacks back to 0x3F and 0x01.
        byte[] units = new byte[data.length * 8 / bits];
        for (int i = 0; i < units.length * bits; i++) {
            int bit = (data[i / 8] >> (7 - i % 8)) & 1;
            units[i / bits] |= bit << (bits - 1 - i % bits);
        }
        return units;
    }

    // ---- numbers and time

    public static long parseLong(String text, int radix)
    {
        // Whitespace around the number is trimmed; a value outside the long range throws
        // NumberFormatException.
        return Long.parseLong(text.trim(), radix);
    }

    public static long parseLong(String text) { return parseLong(text, 10); }

    /**
     * A hex length as it heads an HTTP chunk ("1a" or "1a;name=value"); -1 when it is not one.
     */
    public static long toLong(String text)
    {
        int semicolon = text.indexOf(';');
        try {
            // Anything after the first semicolon is ignored, so "1a;name=value" gives 26. "zz" or
            // an empty length gives -1.
            return parseLong(semicolon >= 0 ? text.substring(0, semicolon) : text, 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static long currentTimeSeconds()
    {
        // Whole seconds since the epoch, rounded down.
        return System.currentTimeMillis() / 1000;
    }

    // ---- lists

    /**
     * Splits the text at the separator (each of its characters); trim trims every piece,
     * skipEmpty drops the empty ones. A null text gives no pieces.
     */
    public static String[] tokenize(String text, String separator, boolean trim, boolean skipEmpty)
    {
        return Platform.split(text, trim, separator.toCharArray(), false, skipEmpty);
    }

    /**
     * The short forms trim and drop empty pieces; splitPath drops empty pieces but leaves the rest
     * untrimmed.
     */
    public static String[] split(String text, String separator) { return tokenize(text, separator, true, true); }
    public static String[] split(String text, String separator, boolean trim) { return tokenize(text, separator, trim, true); }
    public static String[] splitList(String text, String separator, boolean trim) { return tokenize(text, separator, trim, true); }
    public static String[] splitList(String text, String separator, boolean trim, boolean skipEmpty) { return tokenize(text, separator, trim, skipEmpty); }
    public static String[] splitMasks(String text, String separator, boolean trim) { return tokenize(text, separator, trim, true); }
    public static String[] splitPath(String path, String separator) { return tokenize(path, separator, false, true); }

    public static String joinList(String[] list, String separator) { return Platform.join(separator, list, false); }
}
