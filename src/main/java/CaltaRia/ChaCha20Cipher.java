/*
 * Implements the ChaCha20 stream cipher over 32-bit words and transforms caller buffers in place.
 * init builds the key state from key, nonce and starting block counter; each update call XORs
 * bytes with 64-byte key-stream blocks made by runRounds. streamOffset carries the position inside
 * the current block from one call to the next, so a message can be split across several calls. The
 * static helpers work only on the arrays passed in, while the instance fields hold the state for
 * one stream.
 */
package CaltaRia;

public class ChaCha20Cipher
{
	/**
	 * Four fixed constant words that setupState copies into state words 0 to 3; they are the same
	 * for every key.
	 */
	private static final int[] sigma = new int[] {0x61707865, 0x3320646e, 0x79622d32, 0x6b206574};

	/**
	 * Input state built by setupState: constants, eight key words, then counter and nonce words;
	 * word 12 is the block counter that processStream increments after each block.
	 */
	private int[] keyState;
	/**
	 * Scratch array the rounds mutate, so keyState keeps its values from block to block.
	 */
	private int[] workState;
	/**
	 * Last generated 64-byte key-stream block; it is replaced only when the index into it wraps
	 * back to 0.
	 */
	private byte[] keyStream;
	/**
	 * Position inside keyStream; the modulo in each update keeps it in 0 to 63.
	 */
	private int streamOffset;
	private long bytesProcessed;

	public ChaCha20Cipher()
	{
		keyState = new int[16];
		workState = new int[16];
		keyStream = new byte[64];
		streamOffset = 0;
		bytesProcessed = 0L;
		reset();
	}

	/**
	 * Zeroes the state, the key stream and the offset; init must follow before updates give a
	 * key-dependent stream.
	 */
	public void reset()
	{
		for (int n = 0; n < 16; n++)
		{
			keyState[n] = workState[n] = 0;
		}
		for (int n2 = 0; n2 < 64; ++n2)
		{
			keyStream[n2] = 0;
		}
		streamOffset = 0;
		bytesProcessed = 0L;
	}

	/**
	 * pos becomes the starting block counter, so pos 1 makes the first generated block use counter
	 * 1. Setting streamOffset to 0 makes the first byte of the next update generate a fresh block.
	 */
	public void init(byte[] key, byte[] iv, long pos)
	{
		streamOffset = 0;
		setupState(keyState, key, iv, pos);
	}

	/**
	 * XORs the buffer in place, then advances streamOffset: a 70-byte call from offset 0 makes
	 * blocks at bytes 0 and 64 and leaves offset 70 % 64 = 6, so the next call keeps using that
	 * block. If processStream throws, streamOffset is not advanced.
	 */
	public void encryptUpdate(byte[] buffer) throws CryptoException
	{
		processStream(buffer, keyState, workState, keyStream, streamOffset);
		streamOffset += buffer.length;
		streamOffset %= 64;
	}

	/**
	 * Same steps as encryptUpdate, because XOR with the same key stream undoes itself when key,
	 * nonce and position match.
	 */
	public void decryptUpdate(byte[] buffer) throws CryptoException
	{
		processStream(buffer, keyState, workState, keyStream, streamOffset);
		streamOffset += buffer.length;
		streamOffset %= 64;
	}

	/**
	 * Each loop pass applies four quarter-rounds down the columns (words 0, 4, 8, 12 and so on)
	 * and four along the diagonals (0, 5, 10, 15 and so on), so 20 rounds take 10 passes. Each
	 * mixed word is then added to its input word and written little-endian, filling 64 output
	 * bytes.
	 */
	private static void runRounds(int rounds, int[] state, int[] workState, byte[] output)
	{
		// Works on a copy so the rounds leave state, and its counter, untouched.
		System.arraycopy(state, 0, workState, 0, 16);
		int n;
		for (n = rounds; n > 0; n -= 2)
		{
			workState[0] += workState[4];
			workState[12] = rotateLeft(workState[12] ^ workState[0], 16);
			workState[8] += workState[12];
			workState[4] = rotateLeft(workState[4] ^ workState[8], 12);
			workState[0] += workState[4];
			workState[12] = rotateLeft(workState[12] ^ workState[0], 8);
			workState[8] += workState[12];
			workState[4] = rotateLeft(workState[4] ^ workState[8], 7);
			workState[1] += workState[5];
			workState[13] = rotateLeft(workState[13] ^ workState[1], 16);
			workState[9] += workState[13];
			workState[5] = rotateLeft(workState[5] ^ workState[9], 12);
			workState[1] += workState[5];
			workState[13] = rotateLeft(workState[13] ^ workState[1], 8);
			workState[9] += workState[13];
			workState[5] = rotateLeft(workState[5] ^ workState[9], 7);
			workState[2] += workState[6];
			workState[14] = rotateLeft(workState[14] ^ workState[2], 16);
			workState[10] += workState[14];
			workState[6] = rotateLeft(workState[6] ^ workState[10], 12);
			workState[2] += workState[6];
			workState[14] = rotateLeft(workState[14] ^ workState[2], 8);
			workState[10] += workState[14];
			workState[6] = rotateLeft(workState[6] ^ workState[10], 7);
			workState[3] += workState[7];
			workState[15] = rotateLeft(workState[15] ^ workState[3], 16);
			workState[11] += workState[15];
			workState[7] = rotateLeft(workState[7] ^ workState[11], 12);
			workState[3] += workState[7];
			workState[15] = rotateLeft(workState[15] ^ workState[3], 8);
			workState[11] += workState[15];
			workState[7] = rotateLeft(workState[7] ^ workState[11], 7);
			workState[0] += workState[5];
			workState[15] = rotateLeft(workState[15] ^ workState[0], 16);
			workState[10] += workState[15];
			workState[5] = rotateLeft(workState[5] ^ workState[10], 12);
			workState[0] += workState[5];
			workState[15] = rotateLeft(workState[15] ^ workState[0], 8);
			workState[10] += workState[15];
			workState[5] = rotateLeft(workState[5] ^ workState[10], 7);
			workState[1] += workState[6];
			workState[12] = rotateLeft(workState[12] ^ workState[1], 16);
			workState[11] += workState[12];
			workState[6] = rotateLeft(workState[6] ^ workState[11], 12);
			workState[1] += workState[6];
			workState[12] = rotateLeft(workState[12] ^ workState[1], 8);
			workState[11] += workState[12];
			workState[6] = rotateLeft(workState[6] ^ workState[11], 7);
			workState[2] += workState[7];
			workState[13] = rotateLeft(workState[13] ^ workState[2], 16);
			workState[8] += workState[13];
			workState[7] = rotateLeft(workState[7] ^ workState[8], 12);
			workState[2] += workState[7];
			workState[13] = rotateLeft(workState[13] ^ workState[2], 8);
			workState[8] += workState[13];
			workState[7] = rotateLeft(workState[7] ^ workState[8], 7);
			workState[3] += workState[4];
			workState[14] = rotateLeft(workState[14] ^ workState[3], 16);
			workState[9] += workState[14];
			workState[4] = rotateLeft(workState[4] ^ workState[9], 12);
			workState[3] += workState[4];
			workState[14] = rotateLeft(workState[14] ^ workState[3], 8);
			workState[9] += workState[14];
			workState[4] = rotateLeft(workState[4] ^ workState[9], 7);
		}
		for (n = 0; n < 16; ++n)
		{
			writeLittleEndianInt(workState[n] + state[n], output, n * 4);
		}
	}

	private static int readLittleEndianInt(byte[] data, int offset)
	{
		// Each shifted byte is masked because Java bytes are signed; without the masks 0x80 would
		// sign-extend into the upper bits. Bytes 01 02 03 04 give 0x04030201.
		return (data[offset + 0] & 0xff) | ((data[offset + 1] << 8) & 0xff00) | ((data[offset + 2] << 16) & 0xff0000) | ((data[offset + 3] << 24) & 0xff000000);
	}

	public static void writeLittleEndianInt(int value, byte[] destination, int offset)
	{
		// Lowest byte goes first, the reverse of readLittleEndianInt.
		destination[offset++] = (byte) value;
		destination[offset++] = (byte) (value >>> 8);
		destination[offset++] = (byte) (value >>> 16);
		destination[offset++] = (byte) (value >>> 24);
	}

	private static int rotateLeft(int value, int bits)
	{
		// Java uses only the low five bits of a shift count, so >>> -bits shifts right by 32 -
		// bits; for bits 12 that is 20.
		return (value << bits) | (value >>> -bits);
	}

	/**
	 * The key must hold at least 32 bytes. Any nonce length other than 12 or 8 leaves words 12 to
	 * 15 as they were.
	 */
	public static void setupState(int[] state, byte[] key, byte[] nonce, long streamOffset)
	{
		System.arraycopy(sigma, 0, state, 0, 4);
		state[4] = readLittleEndianInt(key, 0);
		state[5] = readLittleEndianInt(key, 4);
		state[6] = readLittleEndianInt(key, 8);
		state[7] = readLittleEndianInt(key, 12);
		state[8] = readLittleEndianInt(key, 16);
		state[9] = readLittleEndianInt(key, 20);
		state[10] = readLittleEndianInt(key, 24);
		state[11] = readLittleEndianInt(key, 28);
		if (nonce.length == 12)
		{
			// A 12-byte nonce gives a 32-bit counter in word 12 and three nonce words.
			state[12] = (int) streamOffset;
			state[13] = readLittleEndianInt(nonce, 0);
			state[14] = readLittleEndianInt(nonce, 4);
			state[15] = readLittleEndianInt(nonce, 8);
		}
		else if (nonce.length == 8)
		{
			// An 8-byte nonce splits the 64-bit position, low half in word 12 and high half in
			// word 13, followed by two nonce words.
			state[12] = (int) streamOffset;
			state[13] = (int) (streamOffset >>> 32);
			state[14] = readLittleEndianInt(nonce, 0);
			state[15] = readLittleEndianInt(nonce, 4);
		}
	}

	static void processStream(byte[] buffer, int[] state, int[] workState, byte[] keyStream, int streamOffset) throws CryptoException
	{
		for (int n = 0; n < buffer.length; ++n)
		{
			// Index 0 means the previous block is used up, or none exists yet after init, so a new
			// block is generated.
			final int keyStreamIndex = (n + streamOffset) % 64;
			if (keyStreamIndex == 0)
			{
				runRounds(20, state, workState, keyStream);
				// Only word 12 is incremented, after the block is made; its wrap to 0 throws,
				// leaving earlier bytes of the buffer already transformed.
				++state[12];
				if (state[12] == 0)
				{
					throw new CryptoException("The ChaCha counter overflow.");
				}
			}
			buffer[n] = (byte) (keyStream[keyStreamIndex] ^ buffer[n]);
		}
	}
}
