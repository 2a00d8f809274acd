/*
 * Leaves the stream reads to subclasses and implements the decoding of TDS GUID, date and time
 * values from a stored buffer at an offset, which needs no stream. Dates count days from
 * 0001-01-01 or 1900-01-01. Times are little-endian unit counts whose byte width and unit follow
 * the scale.
 */
package CaltaRia;

import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;

/**
 * The reads the TDS token parsers make on a response, and the decoding of the TDS date, time and
 * GUID layouts from the bytes a row parser stored.
 */
abstract class PacketReader
{
    private static final LocalDate DATE_BASE = LocalDate.of(1, 1, 1);
    private static final LocalDate DATETIME_BASE = LocalDate.of(1900, 1, 1);

    public abstract int readByte() throws IOException;

    public abstract boolean hasMore();

    public abstract void skipToLastPacket() throws IOException;

    public abstract int readShortLE() throws IOException;

    public abstract int readIntLE() throws IOException;

    public abstract long readLongLE() throws IOException;

    public abstract byte[] readBytes(int count) throws IOException;

    public abstract byte[] readBytesRef(int count, ColumnSpec range) throws IOException;

    public abstract String readString(int count, Charset charset) throws IOException;

    /**
     * Skips the rest of the response.
     */
    public void skipRemaining() throws IOException
    {
        skipToLastPacket();
    }

    /**
     * A uniqueidentifier: its first three groups are little-endian, the last two as stored.
     */
    public Object readGuid(byte[] data, int offset)
    {
        // The first eight bytes are reordered as three little-endian groups. Masking to 48 bits
        // keeps exactly the 12 hex digits of the final group.
        return String.format("%08X-%04X-%04X-%04X-%012X",
            ByteCodec.getIntLE(data, offset), ByteCodec.getShortLE(data, offset + 4),
            ByteCodec.getShortLE(data, offset + 6), ByteCodec.getShort(data, offset + 8),
            ByteCodec.getLong(data, offset + 8) & 0xFFFFFFFFFFFFL);
    }

    /**
     * A date: 3 bytes of days since 0001-01-01.
     */
    public Object readDate(byte[] data, int offset)
    {
        // For example, the day bytes 0A 00 00 give 10 days, which is 0001-01-11.
        return java.sql.Date.valueOf(DATE_BASE.plusDays(ByteCodec.getInt24LE(data, offset)));
    }

    /**
     * A time: 3 to 5 bytes, by scale, of 10^-scale second units since midnight.
     */
    public Object readTime(byte[] data, int offset, int scale)
    {
        return java.sql.Time.valueOf(timeOfDay(data, offset, scale));
    }

    /**
     * A datetime2 (offsetMinutes -1) or a datetimeoffset: the time, then 3 bytes of date. A
     * datetimeoffset is stored in UTC and comes back at its own offset.
     */
    public Object readDateTimeOffset(byte[] data, int offset, int scale, int offsetMinutes)
    {
        // The date follows the time, so it starts at the time's width; at scale 7 that is 5 bytes,
        // putting the date in bytes 5 to 7.
        int timeLength = timeLength(scale);
        LocalDateTime dateTime = LocalDateTime.of(
            DATE_BASE.plusDays(ByteCodec.getInt24LE(data, offset + timeLength)), timeOfDay(data, offset, scale));
        if (offsetMinutes == -1)
            return Timestamp.valueOf(dateTime);
        // The stored value is read as UTC and then moved to the given offset, so 10:00 UTC with
        // offsetMinutes 120 becomes 12:00+02:00.
        return dateTime.atOffset(ZoneOffset.UTC).withOffsetSameInstant(ZoneOffset.ofTotalSeconds(offsetMinutes * 60));
    }

    /**
     * A smalldatetime: 2 bytes of days since 1900-01-01, 2 bytes of minutes.
     */
    public Object readSmallDateTime(byte[] data, int offset, long flags)
    {
        // For example, days 1 and minutes 90 give 1900-01-02 01:30.
        return Timestamp.valueOf(DATETIME_BASE.plusDays(ByteCodec.getShortLE(data, offset)).atStartOfDay()
            .plusMinutes(ByteCodec.getShortLE(data, offset + 2)));
    }

    /**
     * A datetime: 4 bytes of days since 1900-01-01, 4 bytes of 1/300 seconds.
     */
    public Object readDateTime(byte[] data, int offset, long flags)
    {
        // The tick count is taken as unsigned. Multiplying by 10/3 turns 1/300 s ticks into
        // rounded milliseconds: 300 ticks give 1000 ms, and 1 tick gives 3 ms.
        long ticks = ByteCodec.getIntLE(data, offset + 4) & 0xFFFFFFFFL;
        return Timestamp.valueOf(DATETIME_BASE.plusDays(ByteCodec.getIntLE(data, offset)).atStartOfDay()
            .plusNanos(Math.round(ticks * 10 / 3.0) * 1000000L));
    }

    static int timeLength(int scale)
    {
        // Scales 0 to 2 take 3 bytes, 3 to 4 take 4 bytes, and 5 or more take 5 bytes.
        return scale <= 2 ? 3 : scale <= 4 ? 4 : 5;
    }

    private static LocalTime timeOfDay(byte[] data, int offset, int scale)
    {
        long units = loadLE(data, offset, timeLength(scale));
        // Scales the count up to nanoseconds; at scale 7 each unit is 100 ns, so the loop
        // multiplies by 100.
        for (int i = scale; i < 9; i++)
            units *= 10;
        return LocalTime.ofNanoOfDay(units);
    }

    private static long loadLE(byte[] data, int offset, int length)
    {
        long value = 0;
        // Reads from the last byte down so the first byte ends up lowest; bytes 01 02 03 give
        // 0x030201.
        for (int i = length - 1; i >= 0; i--)
            value = (value << 8) | (data[offset + i] & 0xFF);
        return value;
    }
}
