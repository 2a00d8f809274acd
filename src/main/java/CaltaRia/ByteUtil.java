/*
 * Reads little-endian longs and shorts from a byte array at an offset through ByteCodec, and
 * decodes a span of bytes as text with a given Charsets encoding.
 */
package CaltaRia;

/**
 * Little-endian reads from byte arrays, as TDS lays out its values.
 */
final class ByteUtil
{
    public static long readLong(byte[] data, int offset)
    {
        return ByteCodec.getLongLE(data, offset);
    }

    public static short readShort(byte[] data, int offset)
    {
        return (short) ByteCodec.getShortLE(data, offset);
    }

    public static String decodeString(byte[] data, int offset, int length, Charsets encoding)
    {
        return encoding.decode(data, offset, length);
    }
}
