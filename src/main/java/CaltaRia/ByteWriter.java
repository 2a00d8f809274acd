/*
 * Collects a message in one growing in-memory buffer, with the byte order chosen by each write
 * call, and toByteArray returns everything written so far.
 */
package CaltaRia;

import java.io.ByteArrayOutputStream;

/**
 * Builds a message: shorts big-endian as PRELOGIN has them, ints little-endian as LOGIN7 has
 * them, or big-endian when asked.
 */
class ByteWriter
{
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void writeByte(int value)
    {
        out.write(value);
    }

    public void writeShort(int value)
    {
        // Big-endian: for 0x1234 the byte 0x12 goes first, then 0x34, and only the low 16 bits of
        // value are written.
        out.write(value >> 8);
        out.write(value);
    }

    public void writeInt(int value)
    {
        // Low byte first, so 0x01020304 is written as 04 03 02 01.
        for (int i = 0; i < 32; i += 8)
            out.write(value >> i);
    }

    public void writeIntBigEndian(int value)
    {
        for (int i = 24; i >= 0; i -= 8)
            out.write(value >> i);
    }

    public void writeBytes(byte[] bytes)
    {
        out.write(bytes, 0, bytes.length);
    }

    public void write(byte[] bytes)
    {
        writeBytes(bytes);
    }

    // wraps all written so far in one DER element
    public void encloseWithTag(int tag)
    {
        // Takes everything written so far and empties the buffer, so the tagged element becomes
        // the only content.
        byte[] content = toByteArray();
        out.reset();
        writeBytes(Encoder.tagged(tag, content));
    }

    public byte[] toByteArray()
    {
        return out.toByteArray();
    }
}
