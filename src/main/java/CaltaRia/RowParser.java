/*
 * Decodes the row tokens: parseRow reads every column in order, parseNbcRow first reads a null
 * bitmap and skips the null columns, and both call readValue for each value. readValue first finds
 * the length, from the declared size, a two-byte or one-byte prefix, or the chunked form of
 * readChunks, then turns the bytes into a value by type code. Both parsers fill the caller's array
 * in place and return a bare token of their type.
 */
package CaltaRia;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Reads ROW (209) and NBCROW (210) tokens into the values array, one slot a column. Numbers and
 * binary values are stored as Java objects; text, date, time and GUID values as the bytes they
 * came in, which the token reader decodes when the value is asked for.
 */
final class RowParser
{
    public static Base parseRow(PacketReader reader, ColumnSpec[] columns, Object[] values, long flags) throws Exception
    {
        // values needs a slot for every column, and the stream must be at the row's first value;
        // slots are overwritten in column order.
        for (int i = 0; i < columns.length; i++)
            values[i] = readValue(reader, columns[i]);
        return new Base(209);
    }

    /**
     * A null bitmap, one bit a column, comes first; the null columns then have no data.
     */
    public static Base parseNbcRow(PacketReader reader, ColumnSpec[] columns, Object[] values, long flags) throws Exception
    {
        // One bit per column, rounded up: 10 columns take (10 + 7) / 8 = 2 bytes.
        byte[] nulls = reader.readBytes((columns.length + 7) / 8);
        for (int i = 0; i < columns.length; i++)
        {
            // Column i is bit i % 8 of byte i / 8, lowest bit first, so column 9 is bit 1 of the
            // second byte.
            if ((nulls[i / 8] & (1 << (i % 8))) != 0)
                values[i] = null;
            else
                values[i] = readValue(reader, columns[i]);
        }
        return new Base(210);
    }

    static Object readValue(PacketReader reader, ColumnSpec column) throws Exception
    {
        int code = column.type.code;
        int length;
        switch (code)
        {
        // This code has no data at all; it is always null and nothing is read.
        case 31:
            return null;
        case 48:
        case 50:
        case 52:
        case 56:
        case 58:
        case 59:
        case 61:
        case 62:
        case 127:
            // These fixed-size codes carry no length prefix; their length is the declared size.
            length = (int) column.type.size;
            break;
        case 165:
        case 167:
        case 173:
        case 175:
        case 231:
        case 239:
            // A declared size of 0xFFFF marks a (max) type, whose value comes in chunks.
            if (column.type.size == 0xFFFF)
                return readChunks(reader, column);
            // Masked so that lengths above 32767 stay positive; all bits set means null.
            length = reader.readShortLE() & 0xFFFF;
            if (length == 0xFFFF)
                return null;
            break;
        default:
            // Every other code has a one-byte length prefix, where 0 means null.
            length = reader.readByte();
            if (length == 0)
                return null;
            break;
        }

        // Codes from the first switch fall through to here, so a fixed-size code is decoded with
        // its declared size as the length.
        switch (code)
        {
        case 50:
        case 104:
            // Any non-zero byte is true; one byte is read whatever the length.
            return Boolean.valueOf(reader.readByte() != 0);
        case 38:
        case 48:
        case 52:
        case 56:
        case 127:
            // The width comes from the length: 1, 2 and 4 give an Integer, and any other length is
            // read as 8 bytes into a Long.
            if (length == 1)
                return Integer.valueOf(reader.readByte());
            if (length == 2)
                return Integer.valueOf((short) reader.readShortLE());
            if (length == 4)
                return Integer.valueOf(reader.readIntLE());
            return Long.valueOf(reader.readLongLE());
        case 59:
        case 62:
        case 109:
            // Four bytes give a Float; any other length is read as eight bytes into a Double.
            if (length == 4)
                return Float.valueOf(Float.intBitsToFloat(reader.readIntLE()));
            return Double.valueOf(Double.longBitsToDouble(reader.readLongLE()));
        case 106:
        case 108:
            // A sign byte (1 for positive), then the unscaled value, little-endian.
            int sign = reader.readByte();
            // The sign byte counts in the length, hence length - 1 bytes of magnitude.
            byte[] magnitude = reader.readBytes(length - 1);
            byte[] bigEndian = new byte[magnitude.length];
            for (int i = 0; i < magnitude.length; i++)
                bigEndian[i] = magnitude[magnitude.length - 1 - i];
            // The bytes are reversed because BigInteger wants big-endian: length 5, sign 1 and
            // bytes 39 30 00 00 give 12345, and scale 2 makes 123.45. Any sign other than 1 is
            // negative.
            return new BigDecimal(new BigInteger(sign == 1 ? 1 : -1, bigEndian), column.type.scale);
        case 165:
        case 173:
            // These two codes return their bytes exactly as read.
            return reader.readBytes(length);
        default:
            // Every other code is handed to readBytesRef with its column, and what that returns is
            // stored as the value.
            return reader.readBytesRef(length, column);
        }
    }

    /**
     * A PLP value: its total length (all bits set for null), then chunks, each with its length,
     * up to a chunk of length 0.
     */
    private static Object readChunks(PacketReader reader, ColumnSpec column) throws Exception
    {
        // The eight-byte total is read only to test for null; the chunks decide how much is read.
        if (reader.readLongLE() == -1L)
            return null;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Each chunk has a four-byte length and the loop ends at a zero-length chunk, so chunks of
        // 3 and 2 bytes give a 5-byte value.
        for (int length = reader.readIntLE(); length != 0; length = reader.readIntLE())
            data.write(reader.readBytes(length));
        // The column's start and end are set to span the whole joined value, from 0 to its size.
        column.start = 0;
        column.end = data.size();
        return data.toByteArray();
    }
}
