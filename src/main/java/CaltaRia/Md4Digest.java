/*
 * Computes the MD4 message digest. update() buffers input into 64-byte blocks and compresses each
 * full block into the four-word state via processBlock(). digest() then pads the last block,
 * appends the bit length, and writes the state out as 16 bytes. The buffer, its fill count and the
 * running byte count are shared by all three methods, so bytes must be fed through update() before
 * digest() is called.
 */
package CaltaRia;

public class Md4Digest extends AbstractDigest {
    /**
     * Four 32-bit chaining words; each block's result is added into them.
     */
    private int[] state = new int[4];

    /**
     * Holds one partial block until 64 bytes are collected.
     */
    private byte[] buffer = new byte[64];
    /**
     * Scratch for the block decoded as sixteen little-endian words, reused on every block.
     */
    private int[] words = new int[16];

    /**
     * Bytes currently held in buffer, 0 to 64; processBlock() sets it back to 0.
     */
    private int bufferLength = 0;

    /**
     * Total message bytes seen, later turned into the bit length for padding.
     */
    private long byteCount = 0;

    /**
     * Constructor
     */
    public Md4Digest() {
        blockSize = 128;
        reset();
    }

    /**
     * Reset state of the MD4 algorithm
     *
     */
	@Override
    public void reset() {
        // Drops any partial block and the byte count, then loads the fixed MD4 starting words.
        bufferLength = 0;
        byteCount = 0;

        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
    }

    /**
     * Update digest
     *
     * @param buffer
     * @param offset
     * @param length
     */
	@Override
    protected void update(byte buffer[], int offset, int length) {
        while (length > 0) {
            // Takes no more than fits in the current block: with 60 bytes buffered and 10 given, 4
            // are copied now and the other 6 on the next pass.
            int copy = Math.min(length, 64 - bufferLength);
            System.arraycopy(buffer, offset, this.buffer, bufferLength, copy);
            length -= copy;
            offset += copy;
            byteCount += copy;
            bufferLength += copy;

            // Compressing only a full block lets a later call go on filling the same one.
            if (bufferLength == 64)
                processBlock();
        }
    }

    /**
     * Performs digest calculation and returns digest in a byte array
     *
     * @return byte[] containing calculated digest
     */
	@Override
    protected byte[] digest() {
        // Padding starts with a single set bit. There is always room for it, because a full buffer
        // has already been compressed.
        buffer[bufferLength++] = (byte) 0x80;
        // The last 8 bytes hold the length. If the marker leaves fewer than 8 free, this block is
        // zero-filled and compressed, and padding continues in a new one. With 60 bytes buffered
        // the marker makes 61, so an extra block is needed; with 3 bytes it makes 4, so it is not.
        if (bufferLength > 56) {
            while (bufferLength < 64)
                buffer[bufferLength++] = 0;

            processBlock();
        }

        // Zero-fills up to byte 56, the start of the length field.
        while (bufferLength < 56)
            buffer[bufferLength++] = 0;

        // Converts bytes to bits: a 3-byte message gives a length of 24.
        byteCount *= 8;
        // Runs twice and stores the 64-bit bit count little-endian. The low 32 bits go first, then
        // the shift exposes the high 32.
        while (bufferLength < 64) {
            buffer[bufferLength++] = (byte) (byteCount & 0xff);
            buffer[bufferLength++] = (byte) (byteCount >>> 8);
            buffer[bufferLength++] = (byte) (byteCount >>> 16);
            buffer[bufferLength++] = (byte) (byteCount >>> 24);
            byteCount >>>= 32;
        }

        processBlock();
        // Each state word is written little-endian in turn, giving 4 words × 4 bytes.
        digestValue = new byte[16];
        int offset = 0;
        for (int i = 0; i < 4; i++) {
            digestValue[offset++] = (byte) (state[i] & 0xff);
            digestValue[offset++] = (byte) (state[i] >>> 8);
            digestValue[offset++] = (byte) (state[i] >>> 16);
            digestValue[offset++] = (byte) (state[i] >>> 24);
            // Clears the chaining value once it has been copied out, so the state no longer
            // matches the digest.
            state[i] = 0;
        }

        return digestValue;
    }

    /**
     * Compresses buffer into state using three rounds of 16 steps. Each step adds a mixing
     * function of the other three words and one message word, then rotates the result left.
     */
    private void processBlock() {
        int a = state[0];
        int b = state[1];
        int c = state[2];
        int d = state[3];

        int ptr = 0;
        // The masks strip the sign extension of each byte before it is shifted into place.
        for (int i = 0; i < 16; i++) {
            words[i] = (((int) buffer[ptr++]) << 0) & 0x000000ff |
                    (((int) buffer[ptr++]) << 8) & 0x0000ff00 |
                    (((int) buffer[ptr++]) << 16) & 0x00ff0000 |
                    (((int) buffer[ptr++]) << 24) & 0xff000000;
        }

        // Round 1 picks bits: where b is set it takes c, otherwise d. Words go in order 0–15 with
        // rotations 3, 7, 11, 19.
        a += ((b & c) | ((~b) & d)) + words[0];
        a = (a << 3) | (a >>> 29);
        d += ((a & b) | ((~a) & c)) + words[1];
        d = (d << 7) | (d >>> 25);
        c += ((d & a) | ((~d) & b)) + words[2];
        c = (c << 11) | (c >>> 21);
        b += ((c & d) | ((~c) & a)) + words[3];
        b = (b << 19) | (b >>> 13);

        a += ((b & c) | ((~b) & d)) + words[4];
        a = (a << 3) | (a >>> 29);
        d += ((a & b) | ((~a) & c)) + words[5];
        d = (d << 7) | (d >>> 25);
        c += ((d & a) | ((~d) & b)) + words[6];
        c = (c << 11) | (c >>> 21);
        b += ((c & d) | ((~c) & a)) + words[7];
        b = (b << 19) | (b >>> 13);

        a += ((b & c) | ((~b) & d)) + words[8];
        a = (a << 3) | (a >>> 29);
        d += ((a & b) | ((~a) & c)) + words[9];
        d = (d << 7) | (d >>> 25);
        c += ((d & a) | ((~d) & b)) + words[10];
        c = (c << 11) | (c >>> 21);
        b += ((c & d) | ((~c) & a)) + words[11];
        b = (b << 19) | (b >>> 13);

        a += ((b & c) | ((~b) & d)) + words[12];
        a = (a << 3) | (a >>> 29);
        d += ((a & b) | ((~a) & c)) + words[13];
        d = (d << 7) | (d >>> 25);
        c += ((d & a) | ((~d) & b)) + words[14];
        c = (c << 11) | (c >>> 21);
        b += ((c & d) | ((~c) & a)) + words[15];
        b = (b << 19) | (b >>> 13);

        // Round 2 takes the majority bit of three words and adds a fixed constant. Words go down
        // columns (0, 4, 8, 12 …) with rotations 3, 5, 9, 13.
        a += ((b & c) | (b & d) | (c & d)) + words[0] + 0x5a827999;
        a = (a << 3) | (a >>> 29);
        d += ((a & b) | (a & c) | (b & c)) + words[4] + 0x5a827999;
        d = (d << 5) | (d >>> 27);
        c += ((d & a) | (d & b) | (a & b)) + words[8] + 0x5a827999;
        c = (c << 9) | (c >>> 23);
        b += ((c & d) | (c & a) | (d & a)) + words[12] + 0x5a827999;
        b = (b << 13) | (b >>> 19);

        a += ((b & c) | (b & d) | (c & d)) + words[1] + 0x5a827999;
        a = (a << 3) | (a >>> 29);
        d += ((a & b) | (a & c) | (b & c)) + words[5] + 0x5a827999;
        d = (d << 5) | (d >>> 27);
        c += ((d & a) | (d & b) | (a & b)) + words[9] + 0x5a827999;
        c = (c << 9) | (c >>> 23);
        b += ((c & d) | (c & a) | (d & a)) + words[13] + 0x5a827999;
        b = (b << 13) | (b >>> 19);

        a += ((b & c) | (b & d) | (c & d)) + words[2] + 0x5a827999;
        a = (a << 3) | (a >>> 29);
        d += ((a & b) | (a & c) | (b & c)) + words[6] + 0x5a827999;
        d = (d << 5) | (d >>> 27);
        c += ((d & a) | (d & b) | (a & b)) + words[10] + 0x5a827999;
        c = (c << 9) | (c >>> 23);
        b += ((c & d) | (c & a) | (d & a)) + words[14] + 0x5a827999;
        b = (b << 13) | (b >>> 19);

        a += ((b & c) | (b & d) | (c & d)) + words[3] + 0x5a827999;
        a = (a << 3) | (a >>> 29);
        d += ((a & b) | (a & c) | (b & c)) + words[7] + 0x5a827999;
        d = (d << 5) | (d >>> 27);
        c += ((d & a) | (d & b) | (a & b)) + words[11] + 0x5a827999;
        c = (c << 9) | (c >>> 23);
        b += ((c & d) | (c & a) | (d & a)) + words[15] + 0x5a827999;
        b = (b << 13) | (b >>> 19);

        // Round 3 XORs the three words and adds a second constant. Words follow the order 0, 8, 4,
        // 12, 2, 10 … with rotations 3, 9, 11, 15.
        a += (b ^ c ^ d) + words[0] + 0x6ed9eba1;
        a = (a << 3) | (a >>> 29);
        d += (a ^ b ^ c) + words[8] + 0x6ed9eba1;
        d = (d << 9) | (d >>> 23);
        c += (d ^ a ^ b) + words[4] + 0x6ed9eba1;
        c = (c << 11) | (c >>> 21);
        b += (c ^ d ^ a) + words[12] + 0x6ed9eba1;
        b = (b << 15) | (b >>> 17);

        a += (b ^ c ^ d) + words[2] + 0x6ed9eba1;
        a = (a << 3) | (a >>> 29);
        d += (a ^ b ^ c) + words[10] + 0x6ed9eba1;
        d = (d << 9) | (d >>> 23);
        c += (d ^ a ^ b) + words[6] + 0x6ed9eba1;
        c = (c << 11) | (c >>> 21);
        b += (c ^ d ^ a) + words[14] + 0x6ed9eba1;
        b = (b << 15) | (b >>> 17);

        a += (b ^ c ^ d) + words[1] + 0x6ed9eba1;
        a = (a << 3) | (a >>> 29);
        d += (a ^ b ^ c) + words[9] + 0x6ed9eba1;
        d = (d << 9) | (d >>> 23);
        c += (d ^ a ^ b) + words[5] + 0x6ed9eba1;
        c = (c << 11) | (c >>> 21);
        b += (c ^ d ^ a) + words[13] + 0x6ed9eba1;
        b = (b << 15) | (b >>> 17);

        a += (b ^ c ^ d) + words[3] + 0x6ed9eba1;
        a = (a << 3) | (a >>> 29);
        d += (a ^ b ^ c) + words[11] + 0x6ed9eba1;
        d = (d << 9) | (d >>> 23);
        c += (d ^ a ^ b) + words[7] + 0x6ed9eba1;
        c = (c << 11) | (c >>> 21);
        b += (c ^ d ^ a) + words[15] + 0x6ed9eba1;
        b = (b << 15) | (b >>> 17);


        // Adds the block's result into the previous state, each sum wrapping modulo 2^32.
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;

        // Marks the buffer empty so update() and digest() start a new block.
        bufferLength = 0;
    }
}
