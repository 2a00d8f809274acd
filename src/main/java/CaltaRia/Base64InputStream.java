/*
 * Wraps an input stream and serves its bytes Base64-encoded. read() drains an output buffer and
 * calls refill whenever the buffer is empty. Each refill reads one chunk, encodes every complete
 * 3-byte group into the buffer and carries the rest forward in leftover. lineLength survives
 * across refills, so line breaks stay 76 characters apart even across chunk boundaries. The array
 * read methods are built on the single-byte read().
 */
package CaltaRia;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream and returns its content Base64-encoded, with a line break after every 76 output characters.
 */
class Base64InputStream extends InputStream {
    /**
     * Filled in order by the static initializer and indexed by 6-bit values from 0 to 63.
     */
    private static final char[] alphabet = new char[64];
    /**
     * Sized to hold the encoding of one 196608-byte chunk: 65536 groups give 262144 characters,
     * plus a few thousand CR LF pairs and a padded tail.
     */
    private byte[] buffer;
    /**
     * bufferPos is the next byte to hand out and bufferLimit the end of valid output; refill
     * resets both to zero.
     */
    private int bufferPos;
    private int bufferLimit;
    /**
     * Characters on the current output line, counted across refills.
     */
    private int lineLength;
    private InputStream in;
    /**
     * The 0 to 2 input bytes of an incomplete group, waiting for the next chunk or for padding at
     * end of input.
     */
    private byte[] leftover;
    /**
     * Set once the wrapped stream reports end of input; read() returns -1 only when this is set
     * and the buffer is drained.
     */
    private boolean ended;
    
    public Base64InputStream(final InputStream in) {
        this.buffer = new byte[327680];
        this.bufferPos = 0;
        this.bufferLimit = 0;
        this.lineLength = 0;
        this.in = null;
        this.leftover = new byte[0];
        this.in = in;
    }
    
    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        // Returns -1 only when the very first byte is already at end of stream; at least one byte
        // is always read before the loop, unless none is asked for.
        if (len == 0) {
            return 0;
        }
        final int v = this.read();
        if (v == -1) {
            return -1;
        }
        b[off] = (byte)v;
        int pos = 1;
        // An IOException after the first byte is swallowed so the bytes already copied are still
        // returned; only an error on the first byte reaches the caller.
        try {
            while (pos < len) {
                final int i = this.read();
                if (i == -1) {
                    break;
                }
                b[off + pos] = (byte)i;
                ++pos;
            }
        }
        catch (IOException ex) {}
        return pos;
    }
    
    @Override
    public int read(final byte[] b) throws IOException {
        return this.read(b, 0, b.length);
    }
    
    @Override
    public int read() throws IOException {
        // Refills until output comes or the input has ended; a short read may produce none.
        while (this.bufferPos >= this.bufferLimit) {
            if (this.ended) {
                return -1;
            }
            this.refill();
        }
        // The buffer holds only Base64 characters, '=', CR and LF, so the signed byte is never
        // negative and cannot be mistaken for -1.
        return this.buffer[this.bufferPos++];
    }
    
    @Override
    public void close() throws IOException {
        this.in.close();
    }
    
    // Encodes the next chunk of input; bytes that do not fill a 3-byte group are kept for the next call
    // and padded only once the input is exhausted.
    private void refill() throws IOException {
        // 196608 is 3 × 65536, and the carried bytes are copied to the front so they join the new
        // data in order.
        final byte[] b = new byte[196608];
        System.arraycopy(this.leftover, 0, b, 0, this.leftover.length);
        // A single read may return fewer bytes than asked, so one refill can produce no output at
        // all; read() then loops.
        int r = this.in.read(b, this.leftover.length, b.length - this.leftover.length);
        // A negative count is treated as zero new bytes so the carried bytes are still encoded and
        // padded.
        this.ended = r < 0;
        if (r < 0) {
            r = 0;
        }
        r += this.leftover.length;
        this.bufferPos = 0;
        this.bufferLimit = 0;
        // Example: 2 carried bytes plus 10 read give r = 12, so 4 groups and no leftover; with 11
        // read, r = 13, 4 groups and the last byte carried over.
        final int max = r / 3;
        this.leftover = new byte[r % 3];
        System.arraycopy(b, r - this.leftover.length, this.leftover, 0, this.leftover.length);
        for (int i = 0; i < max; ++i) {
            final int index = i * 3;
            // Each group splits into four 6-bit indexes: the top 6 bits of byte 0, its low 2 bits
            // with the high 4 of byte 1, the low 4 of byte 1 with the high 2 of byte 2, and the
            // low 6 of byte 2. The mask after each >> strips the sign bits copied in from negative
            // bytes.
            this.buffer[this.bufferLimit++] = (byte)Base64InputStream.alphabet[b[index] >> 2 & 0x3F];
            this.buffer[this.bufferLimit++] = (byte)Base64InputStream.alphabet[(b[index] << 4 & 0x30) + (b[index + 1] >> 4 & 0xF)];
            this.buffer[this.bufferLimit++] = (byte)Base64InputStream.alphabet[(b[index + 1] << 2 & 0x3C) + (b[index + 2] >> 6 & 0x3)];
            this.buffer[this.bufferLimit++] = (byte)Base64InputStream.alphabet[b[index + 2] & 0x3F];
            this.lineLength += 4;
            // 19 groups make 76 characters, and lineLength only grows by 4 and resets at 76, so
            // testing for equality is enough.
            if (this.lineLength == 76) {
                this.buffer[this.bufferLimit++] = ByteConstants.CR[0];
                this.buffer[this.bufferLimit++] = ByteConstants.LF[0];
                this.lineLength = 0;
            }
        }
        // The padded tail is written only once the input has ended.
        if (this.ended && this.leftover.length > 0) {
            // One byte yields two characters, the second holding its low 2 bits followed by four
            // zero bits, then two '=' signs (61).
            if (this.leftover.length == 1) {
                this.buffer[this.bufferLimit++] = (byte)Base64InputStream.alphabet[this.leftover[0] >>> 2 & 0x3F];
                this.buffer[this.bufferLimit++] = (byte)Base64InputStream.alphabet[this.leftover[0] << 4 & 0x30];
                this.buffer[this.bufferLimit++] = 61;
                this.buffer[this.bufferLimit++] = 61;
            }
            else if (this.leftover.length == 2) {
                this.buffer[this.bufferLimit++] = (byte)Base64InputStream.alphabet[this.leftover[0] >>> 2 & 0x3F];
                this.buffer[this.bufferLimit++] = (byte)Base64InputStream.alphabet[(this.leftover[0] << 4 & 0x30) + (this.leftover[1] >>> 4 & 0xF)];
                this.buffer[this.bufferLimit++] = (byte)Base64InputStream.alphabet[this.leftover[1] << 2 & 0x3C];
                this.buffer[this.bufferLimit++] = 61;
            }
            this.leftover = new byte[0];
            // The padded group counts toward the line like any other group, so it can still end a
            // line with CR LF.
            this.lineLength += 4;
            if (this.lineLength == 76) {
                this.buffer[this.bufferLimit++] = ByteConstants.CR[0];
                this.buffer[this.bufferLimit++] = ByteConstants.LF[0];
                this.lineLength = 0;
            }
        }
    }
    
    static {
        // A to Z map to 0-25, a to z to 26-51, the digits to 52-61, '+' to 62 and '/' to 63.
        int i = 0;
        Base64InputStream.alphabet[i++] = 'A';
        Base64InputStream.alphabet[i++] = 'B';
        Base64InputStream.alphabet[i++] = 'C';
        Base64InputStream.alphabet[i++] = 'D';
        Base64InputStream.alphabet[i++] = 'E';
        Base64InputStream.alphabet[i++] = 'F';
        Base64InputStream.alphabet[i++] = 'G';
        Base64InputStream.alphabet[i++] = 'H';
        Base64InputStream.alphabet[i++] = 'I';
        Base64InputStream.alphabet[i++] = 'J';
        Base64InputStream.alphabet[i++] = 'K';
        Base64InputStream.alphabet[i++] = 'L';
        Base64InputStream.alphabet[i++] = 'M';
        Base64InputStream.alphabet[i++] = 'N';
        Base64InputStream.alphabet[i++] = 'O';
        Base64InputStream.alphabet[i++] = 'P';
        Base64InputStream.alphabet[i++] = 'Q';
        Base64InputStream.alphabet[i++] = 'R';
        Base64InputStream.alphabet[i++] = 'S';
        Base64InputStream.alphabet[i++] = 'T';
        Base64InputStream.alphabet[i++] = 'U';
        Base64InputStream.alphabet[i++] = 'V';
        Base64InputStream.alphabet[i++] = 'W';
        Base64InputStream.alphabet[i++] = 'X';
        Base64InputStream.alphabet[i++] = 'Y';
        Base64InputStream.alphabet[i++] = 'Z';
        Base64InputStream.alphabet[i++] = 'a';
        Base64InputStream.alphabet[i++] = 'b';
        Base64InputStream.alphabet[i++] = 'c';
        Base64InputStream.alphabet[i++] = 'd';
        Base64InputStream.alphabet[i++] = 'e';
        Base64InputStream.alphabet[i++] = 'f';
        Base64InputStream.alphabet[i++] = 'g';
        Base64InputStream.alphabet[i++] = 'h';
        Base64InputStream.alphabet[i++] = 'i';
        Base64InputStream.alphabet[i++] = 'j';
        Base64InputStream.alphabet[i++] = 'k';
        Base64InputStream.alphabet[i++] = 'l';
        Base64InputStream.alphabet[i++] = 'm';
        Base64InputStream.alphabet[i++] = 'n';
        Base64InputStream.alphabet[i++] = 'o';
        Base64InputStream.alphabet[i++] = 'p';
        Base64InputStream.alphabet[i++] = 'q';
        Base64InputStream.alphabet[i++] = 'r';
        Base64InputStream.alphabet[i++] = 's';
        Base64InputStream.alphabet[i++] = 't';
        Base64InputStream.alphabet[i++] = 'u';
        Base64InputStream.alphabet[i++] = 'v';
        Base64InputStream.alphabet[i++] = 'w';
        Base64InputStream.alphabet[i++] = 'x';
        Base64InputStream.alphabet[i++] = 'y';
        Base64InputStream.alphabet[i++] = 'z';
        Base64InputStream.alphabet[i++] = '0';
        Base64InputStream.alphabet[i++] = '1';
        Base64InputStream.alphabet[i++] = '2';
        Base64InputStream.alphabet[i++] = '3';
        Base64InputStream.alphabet[i++] = '4';
        Base64InputStream.alphabet[i++] = '5';
        Base64InputStream.alphabet[i++] = '6';
        Base64InputStream.alphabet[i++] = '7';
        Base64InputStream.alphabet[i++] = '8';
        Base64InputStream.alphabet[i++] = '9';
        Base64InputStream.alphabet[i++] = '+';
        Base64InputStream.alphabet[i++] = '/';
    }
}
