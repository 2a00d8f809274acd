/*
 * Builds the byte payload of a TDS RPC call that selects the procedure by its id. nameMarkers
 * rewrites the SQL and records each marker, declare builds the matching declaration string, and
 * writeCall appends the header, the statement, the declarations and every value. declare and
 * writeCall must see the same parameter set, because both name values @P1 to @Pn by their 1-based
 * index and pick a type from the value's class. Every integer goes out little-endian through
 * number, and all text goes out as UTF-16LE.
 */
package CaltaRia;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

/**
 * Writes calls of sp_executesql (MS-TDS 2.2.6.6): the statement with its ? markers named @P1 ..
 * @Pn, their declarations, then each value with the TDS type its Java class takes. A null goes as
 * a null nvarchar(max).
 */
class ParameterFactory
{
    /**
     * The procedure id of sp_executesql; it is sent right after the 0xFFFF marker, which says that
     * an id and not a name follows.
     */
    private static final int SP_EXECUTESQL = 10;
    /**
     * The five collation bytes written after every nvarchar type info.
     */
    private static final byte[] COLLATION = { 0x09, 0x04, (byte) 0xD0, 0x00, 0x34 };
    /**
     * Subtracted from epoch days so that dates count days from 0001-01-01.
     */
    private static final long DAY_ONE = LocalDate.of(1, 1, 1).toEpochDay();

    /**
     * The statement with each ? outside quotes, brackets and comments replaced by @P1, @P2 ...;
     * each is found as a placeholder whose raw name is its position.
     */
    public String nameMarkers(String sql, List<QueryParameter> found)
    {
        StringBuilder sb = new StringBuilder();
        int marker = 0;
        for (int i = 0; i < sql.length(); i++)
        {
            char c = sql.charAt(i);
            int end = i;
            // Quoted text, bracketed names and comments are copied whole so that a ? inside them
            // stays literal, and end marks their closing character. A doubled quote inside a
            // string just ends one span and starts the next, so the text stays protected.
            if (c == '\'' || c == '"')
                end = sql.indexOf(c, i + 1);
            else if (c == '[')
                end = sql.indexOf(']', i + 1);
            else if (sql.startsWith("--", i))
                end = sql.indexOf('\n', i);
            else if (sql.startsWith("/*", i))
                end = sql.indexOf("*/", i) < 0 ? -1 : sql.indexOf("*/", i) + 1;
            // What is left open runs to the end.
            if (end < 0)
                end = sql.length() - 1;
            // end > i marks a span to copy; for a plain character end stays at i. For example, "a
            // = '?' and b = ?" becomes "a = '?' and b = @P1".
            if (end > i)
            {
                sb.append(sql, i, end + 1);
                i = end;
            }
            else if (c == '?')
            {
                sb.append("@P").append(++marker);
                // Each marker is recorded with an empty first argument and its 1-based position as
                // text, so the second ? gives "2".
                found.add(new NamedQueryParameter("", String.valueOf(marker)));
            }
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * The declarations of sp_executesql, e.g. "@P1 int,@P2 nvarchar(max)".
     */
    public String declare(ParameterSet params)
    {
        StringBuilder sb = new StringBuilder();
        // ParameterSet is indexed from 1 here. A null, or a value of any class not listed, is
        // declared nvarchar(max).
        for (int i = 1; i <= params.size(); i++)
        {
            Object value = params.get(i);
            String type = "nvarchar(max)";
            if (value instanceof Long)
                type = "bigint";
            else if (value instanceof Integer || value instanceof Short || value instanceof Byte)
                type = "int";
            else if (value instanceof Boolean)
                type = "bit";
            else if (value instanceof Double || value instanceof Float)
                type = "float";
            else if (value instanceof BigDecimal)
                type = "decimal(38," + scaleOf((BigDecimal) value) + ")";
            else if (value instanceof java.sql.Timestamp)
                type = "datetime2(7)";
            else if (value instanceof java.sql.Date)
                type = "date";
            else if (value instanceof java.sql.Time)
                type = "time(7)";
            else if (value instanceof byte[])
                type = "varbinary(max)";
            sb.append(i > 1 ? "," : "").append("@P").append(i).append(' ').append(type);
        }
        return sb.toString();
    }

    /**
     * Appends one call of sp_executesql, by its procedure id, with the parameters of the set.
     */
    public void writeCall(ByteArrayOutputStream out, String sql, String declarations, ParameterSet params)
    {
        // 0xFFFF followed by the id selects the procedure by number, and the two zero bytes after
        // them are the option flags.
        number(out, 0xFFFF, 2);
        number(out, SP_EXECUTESQL, 2);
        number(out, 0, 2);
        // The statement and the declarations go first without names, then each value named @P1 to
        // @Pn in the same order that declare used.
        writeParameter(out, "", sql);
        writeParameter(out, "", declarations);
        for (int i = 1; i <= params.size(); i++)
            writeParameter(out, "@P" + i, params.get(i));
    }

    private void writeParameter(ByteArrayOutputStream out, String name, Object value)
    {
        // Writes the name length in characters as one byte, then the UTF-16LE name, then a zero
        // status byte; an empty name writes only the 0 length.
        out.write(name.length());
        out.write(name.getBytes(StandardCharsets.UTF_16LE), 0, name.length() * 2);
        out.write(0);
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
        {
            // Every integer class goes as INTN. A Long takes 8 bytes and the others are widened to
            // 4, and the length is written twice, once as the maximum and once as the actual
            // length.
            int length = value instanceof Long ? 8 : 4;
            out.write(0x26);
            out.write(length);
            out.write(length);
            number(out, ((Number) value).longValue(), length);
        }
        else if (value instanceof Boolean)
        {
            out.write(0x68);
            out.write(1);
            out.write(1);
            out.write(((Boolean) value).booleanValue() ? 1 : 0);
        }
        else if (value instanceof Double || value instanceof Float)
        {
            // A Float is widened to double and sent as an 8-byte FLTN.
            out.write(0x6D);
            out.write(8);
            out.write(8);
            number(out, Double.doubleToLongBits(((Number) value).doubleValue()), 8);
        }
        else if (value instanceof BigDecimal)
        {
            BigDecimal decimal = (BigDecimal) value;
            // Rounds half-up to the clamped scale. The sign goes as its own byte (1 for zero or
            // positive, 0 for negative), and the magnitude as 16 little-endian bytes, reversed
            // from toByteArray's order. For example, 12.34 gives scale 2 and bytes D2 04 followed
            // by zeros.
            BigInteger unscaled = decimal.setScale(scaleOf(decimal), RoundingMode.HALF_UP).unscaledValue();
            byte[] magnitude = unscaled.abs().toByteArray();
            out.write(0x6A);
            out.write(17);
            out.write(38);
            out.write(scaleOf(decimal));
            out.write(17);
            out.write(unscaled.signum() < 0 ? 0 : 1);
            for (int b = 0; b < 16; b++)
                out.write(b < magnitude.length ? magnitude[magnitude.length - 1 - b] : 0);
        }
        else if (value instanceof java.sql.Timestamp)
        {
            // Scale 7 datetime2: 5 bytes of 100 ns units since midnight, then 3 bytes of days, the
            // same layout PacketReader decodes. For example, 00:00:01 is 10,000,000 units.
            LocalDateTime stamp = ((java.sql.Timestamp) value).toLocalDateTime();
            out.write(0x2A);
            out.write(7);
            out.write(8);
            number(out, stamp.toLocalTime().toNanoOfDay() / 100, 5);
            number(out, stamp.toLocalDate().toEpochDay() - DAY_ONE, 3);
        }
        else if (value instanceof java.sql.Date)
        {
            out.write(0x28);
            out.write(3);
            number(out, ((java.sql.Date) value).toLocalDate().toEpochDay() - DAY_ONE, 3);
        }
        else if (value instanceof java.sql.Time)
        {
            out.write(0x29);
            out.write(7);
            out.write(5);
            number(out, ((java.sql.Time) value).toLocalTime().toNanoOfDay() / 100, 5);
        }
        else if (value instanceof byte[])
        {
            // A maximum length of 0xFFFF marks the value as PLP, which is then written by
            // writePlp.
            out.write(0xA5);
            number(out, 0xFFFF, 2);
            writePlp(out, (byte[]) value);
        }
        else
        {
            // NVARCHAR with a 0xFFFF maximum and the collation, followed by the text as UTF-16LE
            // PLP; a null value becomes the PLP null.
            out.write(0xE7);
            number(out, 0xFFFF, 2);
            out.write(COLLATION, 0, COLLATION.length);
            writePlp(out, value == null ? null : value.toString().getBytes(StandardCharsets.UTF_16LE));
        }
    }

    /**
     * A PLP value in one chunk, or the PLP null.
     */
    static void writePlp(ByteArrayOutputStream out, byte[] data)
    {
        // The PLP null is the 8-byte length -1, which is eight 0xFF bytes.
        if (data == null)
        {
            number(out, -1, 8);
            return;
        }
        // Writes the total length, then one chunk holding all the data, then a zero-length
        // terminator. An empty array writes only the 0 length and the terminator.
        number(out, data.length, 8);
        if (data.length > 0)
        {
            number(out, data.length, 4);
            out.write(data, 0, data.length);
        }
        number(out, 0, 4);
    }

    private static int scaleOf(BigDecimal decimal)
    {
        return Math.min(38, Math.max(0, decimal.scale()));
    }

    private static void number(ByteArrayOutputStream out, long value, int length)
    {
        // Writes the low byte first. write(int) keeps only the low 8 bits, so -1 with length 8
        // gives eight 0xFF bytes.
        for (int i = 0; i < length; i++)
            out.write((int) (value >>> (8 * i)));
    }
}
