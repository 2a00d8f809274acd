package CaltaRia;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A class to compress an OutputStream.
 */
class CompressedOutputStream extends OutputStream {
    /*
     * Constructor without an output stream; the sink and compressor stay unset.
     */
    public CompressedOutputStream() {
        // Only setSinkOption checks for the null sink. write, close, flush and writeDirect
        // dereference the compressor or sink directly.
        super();
        sink = null;
        compressor = null;
        this.closed = false;
    }

    /*
     * Constructor. Specify an output stream to compress and forward compressed data to.
     * @param outputStream the output stream to compress and forward compressed data to
     */
    public CompressedOutputStream(OutputStream outputStream) {
        super();
        // The sink is created first because the compressor writes into it. startOutput is deferred
        // to the first write or close.
        this.sink = new StreamSink (outputStream, null);
        this.compressor = new DeflaterStream (this.sink);
        this.started = false;
        this.closed = false;
    }

    /*
     * Sets an option in the output stream.
     * @param value the new value of the option
     */
    void setSinkOption(boolean value) {
        if (this.sink != null) {
            this.sink.setOption(value);
        }
    }

    /*
     * Sets the compression level in the output stream.
     * @param value the new value of the compression level
     */
    void setLevel (int value) {
        this.compressor.setLevel (value);
    }


    /**
     * Performs the necessary steps to start compressed communication.
     * @throws IOException if an I/O error occurs.
     */
    protected void startOutput() throws IOException {
    }
    /**
     * Performs the necessary steps to end compressed communication.
     * @throws IOException if an I/O error occurs.
     */
    protected void endOutput() throws IOException {
    }

    /**
     * Writes the specified byte to this output stream. The general contract for write is that one byte is written to the
     * output stream. The byte to be written is the eight low order bits of the argument b. The 24 high order bits of b are
     * ignored.
     *
     * @param b the byte.
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void write(int b) throws IOException {
        // A single byte goes through the array path so the closed check and startOutput still
        // apply.
        byte bb[] = new byte[1];
        bb[0] = (byte) b;
        this.write(bb, 0, 1);
    }
    /**
     * Writes all the bytes in the specified array to this output stream.
     *
     * @param b the data.
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void write(byte b[]) throws IOException {
        this.write(b, 0, b.length);
    }
    /**
     * Writes len bytes from the specified array starting at offset off to this output stream.
     *
     * @param b the data.
     * @param off the start offset of the data.
     * @param len the number of bytes to write.
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (this.closed) {
            throw new IOException ("Output stream was already closed.");
        }
        // Zero length passes this check and still triggers startOutput. A null array fails on
        // b.length.
        if ((off < 0) || (off + len > b.length)) {
            throw new ArrayIndexOutOfBoundsException ("Array index out of bounds.");
        }
        // startOutput runs exactly once, before any compressed bytes reach the compressor.
        if (! this.started) {
            this.startOutput();
            this.started = true;
        }
        this.compressor.write(b, off, len);
    }

    /**
     * Closes this output stream. This finishes any remaining data in the output stream's compressor, ends the output,
     * then flushes and closes the sink.
     * Once an output stream has been closed, further write() invocations will cause an IOException to be thrown. Closing a
     * previously closed output stream has no effect.
     *
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void close() throws IOException {
        if (this.closed) {
            return;
        }
        // A stream that was never written still gets startOutput here, so every endOutput is
        // preceded by a start.
        if (! this.started) {
            this.startOutput();
        }
        // The compressor ends its stream before endOutput so its trailing bytes reach the sink
        // first. The sink is flushed before it is closed.
        this.compressor.close();
        this.endOutput();
        this.sink.flush();
        this.sink.close();
        // closed is set only after every step succeeds, so if a step throws, a later close repeats
        // the whole sequence.
        this.closed = true;
    }

    /**
     * Flushes this output stream and forces any buffered output bytes to be written out to the sink.
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void flush() throws IOException {
        if (this.closed) {
            throw new IOException ("Output stream was already closed.");
        }
        // Before the first write there is nothing to flush, and startOutput's header must come first.
        if (this.started) {
            this.compressor.finish();
        }
        // The sink is flushed after the compressor so the compressor's pending output is included.
        this.sink.flush();
    }

    /*
     * Writes an integer to this output stream.
     * @param n the integer.
     * @throws IOException if an I/O error occurs.
     */
    protected void writeDirect (int n) throws IOException {
        // Skips both the closed check and startOutput, unlike write.
        this.compressor.writeInt (n);
    }

    // compresses written data into the sink
    protected DeflaterStream compressor = null;
    // receives the compressed data
    protected DataSink sink = null;
    /**
     * Records whether startOutput has already run.
     */
    protected boolean started = false;
    /**
     * Defaults to true, but both constructors reset it to false.
     */
    boolean closed = true;
}
