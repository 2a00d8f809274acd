package CaltaRia;

import java.io.IOException;

/**
 * This is the base class for stream zlib deflation.
 */
class DeflaterStream {
    protected StreamCipher cipher = null;
    private byte[] buffer = null;
    protected Compressor deflater = null;
    protected ByteOutput output = null;

    /**
     * Create a new DeflaterStream that deflates its input, and writes it to output.
     *
     * @param output     The ByteOutput stream where deflated output will be written.
     * @param compressor The compressor used to deflate the input.
     */
    public DeflaterStream(ByteOutput output, Compressor compressor) {
        this.output = output;
        buffer = new byte[4096];
        deflater = compressor;
    }

    public DeflaterStream(ByteOutput output) {
        this(output, new ZlibDeflater());
    }

    public ByteOutput getOutput() {
        return output;
    }

    public void setLevel(int level) {
        if (deflater instanceof ZlibDeflater)
            ((ZlibDeflater) deflater).setLevel(level);
    }

    /**
     * Runs one deflate pass into the shared 4096-byte buffer and sends the result through
     * writeBytes, so the cipher also applies here. Returns the byte count; 0 or less means this
     * pass produced nothing.
     */
    private int drainBuffer() throws IOException {
        int count = deflater.deflate(buffer, 0, buffer.length);

        writeBytes(buffer, count);

        return count;
    }

    /**
     * process a buffer of data for encryption, if necessary write it to the output.
     */
    public void writeBytes(byte[] data, int count) throws IOException {
        // The bytes are encrypted in place, so the caller's array is overwritten. updateKeys must
        // see the plain byte before it is replaced. That is why the cipher byte waits in temp
        // until the keys have been updated.
        if (cipher != null) {
            byte temp;

            for (int x = 0; x < count; x++) {
                temp = (byte) (data[x] ^ cipher.nextKeyByte());
                cipher.updateKeys(data[x]);
                data[x] = temp;
            }
        }

        // A zero count writes nothing, but the cipher loop above has already run over zero bytes.
        if (count > 0)
            output.write(data, 0, count);

    }

    /**
     * Write data to the deflater strem.  This is written to the output buffer
     * as well.
     *
     * @param data         The data to write into the deflater stream.
     * @param offset       The offset in the data array to start writing from.
     * @param length       The number of bytes of data to write.
     */
    public void write(byte[] data, int offset, int length)
            throws IOException {
        int writeLength;

        while (length > 0) {
            // Feed the deflater at most 1000 bytes at a time.
            writeLength = length < 1000 ? length : 1000;

            deflater.setInput(data, offset, writeLength);

            // Drain until the deflater asks for more input. A pass that yields no output while
            // input is still pending raises an error rather than looping forever.
            while (!deflater.needsInput()) {
                // Is there are error?
                if (drainBuffer() <= 0) {
                    // Yes, unable to deflate more data.
                    if (!deflater.needsInput())
                        throw new IOException("Failed to deflate input.");
                }
            }

            offset += writeLength;
            length -= writeLength;
        }
    }

    /**
     * Finish with the current zlib stream
     */
    public void finish()
            throws IOException {
        // Flushes the pending output but leaves the zlib stream open. close() is what ends it.
        deflater.requestFlush();

        while (!deflater.isFlushComplete()) {
            //flush the output buffer
            drainBuffer();
        }

        output.complete();
    }

    /**
     * Close the deflater and all associated resources.  This must be called
     * to properly finish a stream.
     */
    public void close()
            throws IOException {
        int count;

        // Notify the deflater that we are done with the stream.
        deflater.finish();
        while (!deflater.isFinished()) {
            // A pass that produces nothing before the deflater reports finished would otherwise
            // spin forever, so it fails instead.
            if ((drainBuffer() <= 0) && (!deflater.isFinished()))
                throw new BaseException(199, "Unable to deflate all input.");
        }

        // Finally, finish the output buffer.
        count = deflater.drainRemaining(buffer, 0, buffer.length);
        writeBytes(buffer, count);
        output.complete();
    }

    /**
     * Flush the underlying output stream.
     */
    public void flush()
            throws IOException {
        output.flush();
    }

    /**
     * Little-endian: 0x1234 is written as 0x34, then 0x12. Only the low 16 bits of value are used.
     */
    protected void writeShort(int value) throws IOException {
        output.writeByte((byte) value);
        output.writeByte((byte) (value >> 8));
    }

    protected void writeInt(int value) throws IOException {
        writeShort(value);
        writeShort(value >> 16);
    }

    protected void writeLong(long value) throws IOException {
        // Low 32 bits first, each half in little-endian order.
        writeInt((int) value);
        writeInt((int) (value >> 32));
    }
}
