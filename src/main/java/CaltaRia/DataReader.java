/*
 * Extends PacketReader with fixed-width numeric reads. Methods whose names end in LE read
 * little-endian, the others read the other byte order, and nextPage moves on to the next page of
 * input.
 */
package CaltaRia;

import java.io.IOException;

/**
 * Primitive reads over a sequence of pages, in both byte orders, beyond those the token parsers
 * make.
 */
abstract class DataReader extends PacketReader
{
    public abstract void nextPage() throws IOException;

    public abstract int readShort() throws IOException;

    public abstract int readInt24() throws IOException;

    public abstract int readInt() throws IOException;

    public abstract long readLong() throws IOException;

    public abstract float readFloat() throws IOException;

    public abstract double readDouble() throws IOException;

    public abstract int readInt24LE() throws IOException;

    public abstract float readFloatLE() throws IOException;

    public abstract double readDoubleLE() throws IOException;

    public abstract byte[] readBytesInto(int count, byte[] buffer) throws IOException;
}
