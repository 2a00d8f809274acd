package CaltaRia;

/**
 * ChaCha20 stream cipher. Encryption and decryption are the same XOR with the keystream, so both
 * update methods share one path.
 */
public class ChaCha20Cipher
{
	/**
	 * The four fixed ChaCha constant words, copied into state words 0 to 3.
	 */
	private static final int[] sigma = new int[] {0x61707865, 0x3320646e, 0x79622d32, 0x6b206574};

	private int[] keyState;
	private int[] workState;
	private byte[] keyStream;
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

	public void init(byte[] key, byte[] iv, long pos)
	{
		streamOffset = 0;
		setupState(keyState, key, iv, pos);
	}

	public void encryptUpdate(byte[] buffer) throws CryptoException
	{
		processStream(buffer, keyState, workState, keyStream, streamOffset);
		// The offset is kept modulo 64 so the next call resumes inside the current block. E.g. 100
		// bytes from offset 0 leaves 36, and the next call continues with byte 36 of the same
		// block.
		streamOffset += buffer.length;
		streamOffset %= 64;
	}

	public void decryptUpdate(byte[] buffer) throws CryptoException
	{
		processStream(buffer, keyState, workState, keyStream, streamOffset);
		streamOffset += buffer.length;
		streamOffset %= 64;
	}

	private static void runRounds(int rounds, int[] state, int[] workState, byte[] output)
	{
		System.arraycopy(state, 0, workState, 0, 16);
		int n;
		for (n = rounds; n > 0; n -= 2)
		{
			// Column round on word groups (0,4,8,12), (1,5,9,13), (2,6,10,14) and (3,7,11,15).
			final int[] auxState = workState;
			final int n2 = 0;
			auxState[n2] += workState[4];
			final int[] array = workState;
			final int n3 = 12;
			array[n3] = rotateLeft(array[n3] ^ workState[0], 16);
			final int[] array2 = workState;
			final int n4 = 8;
			array2[n4] += workState[12];
			final int[] array3 = workState;
			final int n5 = 4;
			array3[n5] = rotateLeft(array3[n5] ^ workState[8], 12);
			final int[] array4 = workState;
			final int n6 = 0;
			array4[n6] += workState[4];
			final int[] array5 = workState;
			final int n7 = 12;
			array5[n7] = rotateLeft(array5[n7] ^ workState[0], 8);
			final int[] array6 = workState;
			final int n8 = 8;
			array6[n8] += workState[12];
			final int[] array7 = workState;
			final int n9 = 4;
			array7[n9] = rotateLeft(array7[n9] ^ workState[8], 7);
			final int[] auxState2 = workState;
			final int n10 = 1;
			auxState2[n10] += workState[5];
			final int[] array8 = workState;
			final int n11 = 13;
			array8[n11] = rotateLeft(array8[n11] ^ workState[1], 16);
			final int[] array9 = workState;
			final int n12 = 9;
			array9[n12] += workState[13];
			final int[] array10 = workState;
			final int n13 = 5;
			array10[n13] = rotateLeft(array10[n13] ^ workState[9], 12);
			final int[] array11 = workState;
			final int n14 = 1;
			array11[n14] += workState[5];
			final int[] array12 = workState;
			final int n15 = 13;
			array12[n15] = rotateLeft(array12[n15] ^ workState[1], 8);
			final int[] array13 = workState;
			final int n16 = 9;
			array13[n16] += workState[13];
			final int[] array14 = workState;
			final int n17 = 5;
			array14[n17] = rotateLeft(array14[n17] ^ workState[9], 7);
			final int[] auxState3 = workState;
			final int n18 = 2;
			auxState3[n18] += workState[6];
			final int[] array15 = workState;
			final int n19 = 14;
			array15[n19] = rotateLeft(array15[n19] ^ workState[2], 16);
			final int[] array16 = workState;
			final int n20 = 10;
			array16[n20] += workState[14];
			final int[] array17 = workState;
			final int n21 = 6;
			array17[n21] = rotateLeft(array17[n21] ^ workState[10], 12);
			final int[] array18 = workState;
			final int n22 = 2;
			array18[n22] += workState[6];
			final int[] array19 = workState;
			final int n23 = 14;
			array19[n23] = rotateLeft(array19[n23] ^ workState[2], 8);
			final int[] array20 = workState;
			final int n24 = 10;
			array20[n24] += workState[14];
			final int[] array21 = workState;
			final int n25 = 6;
			array21[n25] = rotateLeft(array21[n25] ^ workState[10], 7);
			final int[] auxState4 = workState;
			final int n26 = 3;
			auxState4[n26] += workState[7];
			final int[] array22 = workState;
			final int n27 = 15;
			array22[n27] = rotateLeft(array22[n27] ^ workState[3], 16);
			final int[] array23 = workState;
			final int n28 = 11;
			array23[n28] += workState[15];
			final int[] array24 = workState;
			final int n29 = 7;
			array24[n29] = rotateLeft(array24[n29] ^ workState[11], 12);
			final int[] array25 = workState;
			final int n30 = 3;
			array25[n30] += workState[7];
			final int[] array26 = workState;
			final int n31 = 15;
			array26[n31] = rotateLeft(array26[n31] ^ workState[3], 8);
			final int[] array27 = workState;
			final int n32 = 11;
			array27[n32] += workState[15];
			final int[] array28 = workState;
			final int n33 = 7;
			array28[n33] = rotateLeft(array28[n33] ^ workState[11], 7);
			// Diagonal round on (0,5,10,15), (1,6,11,12), (2,7,8,13) and (3,4,9,14).
			final int[] auxState5 = workState;
			final int n34 = 0;
			auxState5[n34] += workState[5];
			final int[] array29 = workState;
			final int n35 = 15;
			array29[n35] = rotateLeft(array29[n35] ^ workState[0], 16);
			final int[] array30 = workState;
			final int n36 = 10;
			array30[n36] += workState[15];
			final int[] array31 = workState;
			final int n37 = 5;
			array31[n37] = rotateLeft(array31[n37] ^ workState[10], 12);
			final int[] array32 = workState;
			final int n38 = 0;
			array32[n38] += workState[5];
			final int[] array33 = workState;
			final int n39 = 15;
			array33[n39] = rotateLeft(array33[n39] ^ workState[0], 8);
			final int[] array34 = workState;
			final int n40 = 10;
			array34[n40] += workState[15];
			final int[] array35 = workState;
			final int n41 = 5;
			array35[n41] = rotateLeft(array35[n41] ^ workState[10], 7);
			final int[] auxState6 = workState;
			final int n42 = 1;
			auxState6[n42] += workState[6];
			final int[] array36 = workState;
			final int n43 = 12;
			array36[n43] = rotateLeft(array36[n43] ^ workState[1], 16);
			final int[] array37 = workState;
			final int n44 = 11;
			array37[n44] += workState[12];
			final int[] array38 = workState;
			final int n45 = 6;
			array38[n45] = rotateLeft(array38[n45] ^ workState[11], 12);
			final int[] array39 = workState;
			final int n46 = 1;
			array39[n46] += workState[6];
			final int[] array40 = workState;
			final int n47 = 12;
			array40[n47] = rotateLeft(array40[n47] ^ workState[1], 8);
			final int[] array41 = workState;
			final int n48 = 11;
			array41[n48] += workState[12];
			final int[] array42 = workState;
			final int n49 = 6;
			array42[n49] = rotateLeft(array42[n49] ^ workState[11], 7);
			final int[] auxState7 = workState;
			final int n50 = 2;
			auxState7[n50] += workState[7];
			final int[] array43 = workState;
			final int n51 = 13;
			array43[n51] = rotateLeft(array43[n51] ^ workState[2], 16);
			final int[] array44 = workState;
			final int n52 = 8;
			array44[n52] += workState[13];
			final int[] array45 = workState;
			final int n53 = 7;
			array45[n53] = rotateLeft(array45[n53] ^ workState[8], 12);
			final int[] array46 = workState;
			final int n54 = 2;
			array46[n54] += workState[7];
			final int[] array47 = workState;
			final int n55 = 13;
			array47[n55] = rotateLeft(array47[n55] ^ workState[2], 8);
			final int[] array48 = workState;
			final int n56 = 8;
			array48[n56] += workState[13];
			final int[] array49 = workState;
			final int n57 = 7;
			array49[n57] = rotateLeft(array49[n57] ^ workState[8], 7);
			final int[] auxState8 = workState;
			final int n58 = 3;
			auxState8[n58] += workState[4];
			final int[] array50 = workState;
			final int n59 = 14;
			array50[n59] = rotateLeft(array50[n59] ^ workState[3], 16);
			final int[] array51 = workState;
			final int n60 = 9;
			array51[n60] += workState[14];
			final int[] array52 = workState;
			final int n61 = 4;
			array52[n61] = rotateLeft(array52[n61] ^ workState[9], 12);
			final int[] array53 = workState;
			final int n62 = 3;
			array53[n62] += workState[4];
			final int[] array54 = workState;
			final int n63 = 14;
			array54[n63] = rotateLeft(array54[n63] ^ workState[3], 8);
			final int[] array55 = workState;
			final int n64 = 9;
			array55[n64] += workState[14];
			final int[] array56 = workState;
			final int n65 = 4;
			array56[n65] = rotateLeft(array56[n65] ^ workState[9], 7);
		}
		for (n = 0; n < 16; ++n)
		{
			writeLittleEndianInt(workState[n] + state[n], output, n * 4);
		}
	}

	private static int readLittleEndianInt(byte[] data, int offset)
	{
		return (data[offset + 0] & 0xff) | ((data[offset + 1] << 8) & 0xff00) | ((data[offset + 2] << 16) & 0xff0000) | ((data[offset + 3] << 24) & 0xff000000);
	}

	public static void writeLittleEndianInt(int value, byte[] destination, int offset)
	{
		destination[offset++] = (byte) value;
		destination[offset++] = (byte) (value >>> 8);
		destination[offset++] = (byte) (value >>> 16);
		destination[offset++] = (byte) (value >>> 24);
	}

	private static int rotateLeft(int value, int bits)
	{
		return (value << bits) | (value >>> -bits);
	}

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
			state[12] = (int) streamOffset;
			state[13] = readLittleEndianInt(nonce, 0);
			state[14] = readLittleEndianInt(nonce, 4);
			state[15] = readLittleEndianInt(nonce, 8);
		}
		else if (nonce.length == 8)
		{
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
			// E.g. streamOffset 60 with n 4 gives position 0, which starts a new block.
			final int n2 = (n + streamOffset) % 64;
			if (n2 == 0)
			{
				runRounds(20, state, workState, keyStream);
				// Word 12 counts blocks; wrapping it to zero throws instead of repeating
				// keystream.
				++state[12];
				if (state[12] == 0)
				{
					throw new CryptoException("The ChaCha counter overflow.");
				}
			}
			buffer[n] = (byte) (keyStream[n2] ^ buffer[n]);
		}
	}
}
