/*
 * Adds short aliases that forward to Platform methods, plus byte helpers that write and read
 * numbers with the most significant byte first. putNumber is the writer that intToBytes and
 * longToBytes rely on, and getInt reads four bytes back. roundUp and toHex work on plain numbers.
 */
package CaltaRia;

/**
 * Platform under another name, with the byte helpers of the SSH transport. Numbers are big-endian,
 * as on the wire.
 */
public class Util extends Platform
{
    public static boolean equalsNoCase(String s1, String s2) { return equalsIgnoreCase(s1, s2); }
    public static String[] split(String text, String separators) { return splitBy(text, separators); }
    public static String[] splitList(String text, String separators, boolean trim) { return split(text, trim, separators); }
    public static String join(String separator, String[] items) { return join(separator, items, false); }
    public static String joinWith(String[] items, String separator) { return join(separator, items, false); }

    /**
     * Joins count items from start: joinRange("", {"hmac", "sha2", "256"}, 0, 2) gives "hmacsha2".
     */
    public static String joinRange(String separator, String[] items, int start, int count)
    {
        // A count past the end is cut to the items left, so joinRange(",", {"a","b","c"}, 1, 5)
        // joins b and c. A start outside 0 to items.length still fails in arraycopy.
        String[] range = new String[Math.max(0, Math.min(count, items.length - start))];
        System.arraycopy(items, start, range, 0, range.length);
        return join(separator, range, false);
    }

    public static byte[] copyOf(byte[] data, int offset, int length)
    {
        byte[] copy = new byte[length];
        // The range must lie inside data, or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(data, offset, copy, 0, length);
        return copy;
    }

    public static void putNumber(long value, byte[] target, int offset, int length)
    {
        // The lowest byte goes to the last position and each step shifts the value right by 8, so
        // putNumber(0x0102, t, 0, 4) writes 00 00 01 02. Higher bytes beyond length are dropped,
        // and a length above 8 gets leading zero bytes from the unsigned shift.
        for (int i = length - 1; i >= 0; i--, value >>>= 8)
            target[offset + i] = (byte) value;
    }

    public static byte[] intToBytes(int value)
    {
        byte[] data = new byte[4];
        // The int widens to a long with sign extension, but only the low four bytes are written,
        // so -1 gives FF FF FF FF.
        putNumber(value, data, 0, 4);
        return data;
    }

    public static byte[] longToBytes(long value)
    {
        byte[] data = new byte[8];
        putNumber(value, data, 0, 8);
        return data;
    }

    public static int getInt(byte[] data, int offset)
    {
        // Masking each byte with 0xff stops sign extension, so the bytes 00 00 01 FF read back as
        // 511; this is the inverse of intToBytes.
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    /**
     * The smallest multiple of blockSize that is not below value.
     */
    public static int roundUp(int value, int blockSize)
    {
        // roundUp(13, 8) is (13 + 7) / 8 * 8 = 16, and an exact multiple stays as it is; a
        // blockSize of 0 throws ArithmeticException.
        return (value + blockSize - 1) / blockSize * blockSize;
    }

    /**
     * The value as 2 * byteCount hex digits.
     */
    public static String toHex(long value, int byteCount, boolean upperCase)
    {
        // The mask keeps only the low byteCount bytes, so toHex(-1, 2, false) gives "ffff", and
        // toHex(10, 2, true) gives "000A". From 8 bytes up the mask is all ones, because a Java
        // shift by 64 acts as a shift by 0 and would leave a mask of 0.
        String hex = String.format("%0" + (byteCount * 2) + "x", value & (byteCount >= 8 ? -1L : (1L << (byteCount * 8)) - 1));
        return upperCase ? hex.toUpperCase() : hex;
    }
}
