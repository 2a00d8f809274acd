/*
 * Declares a sink for binary values: signed integers of one, two, three, four and eight bytes,
 * unsigned ones of one to four bytes, floats and doubles with LE-suffixed variants, raw byte
 * arrays and charset-encoded strings. Every call can throw IOException.
 */
package CaltaRia;

import java.io.IOException;
import java.nio.charset.Charset;

public interface DataWriter {

    void writeByte(int value) throws IOException;

    void writeShort(int value) throws IOException;

    void writeInt24(int value) throws IOException;

    void writeInt(int value) throws IOException;

    void writeLong(long value) throws IOException;

    void writeFloat(float value) throws IOException;

    void writeDouble(double value) throws IOException;

    void writeUnsignedByte(int value) throws IOException;

    void writeUnsignedShort(int value) throws IOException;

    void writeUnsignedInt24(int value) throws IOException;

    /**
     * Takes a long because the full unsigned 32-bit range does not fit in an int.
     */
    void writeUnsignedInt(long value) throws IOException;

    void writeFloatLE(float value) throws IOException;

    void writeDoubleLE(double value) throws IOException;

    void writeBytes(byte[] bytes) throws IOException;

    int writeString(String value, Charset charset) throws IOException;
}
