package CaltaRia;

/**
 * TEA (Tiny Encryption Algorithm, Wheeler and Needham) on one 8-byte block, big-endian.
 */
class TeaCipher
{
	private static final int DELTA = 0x9e3779b9;

	/**
	 * The 16 key bytes as four big-endian words.
	 */
	public static void expandKey(byte[] key, int[] words)
	{
		for (int i = 0; i < 4; i++)
			words[i] = readInt(key, i * 4);
	}

	/**
	 * Runs rounds cycles over block in place: a direction of 0 encrypts, any other decrypts.
	 */
	public static void cryptBlock(byte[] block, int[] k, int rounds, int direction)
	{
		int v0 = readInt(block, 0);
		int v1 = readInt(block, 4);
		if (direction == 0)
		{
			int sum = 0;
			for (int i = 0; i < rounds; i++)
			{
				sum += DELTA;
				v0 += ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
				v1 += ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
			}
		}
		else
		{
			int sum = DELTA * rounds;
			for (int i = 0; i < rounds; i++)
			{
				v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
				v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
				sum -= DELTA;
			}
		}
		writeInt(block, 0, v0);
		writeInt(block, 4, v1);
	}

	private static int readInt(byte[] b, int offset)
	{
		return (b[offset] & 0xff) << 24 | (b[offset + 1] & 0xff) << 16 | (b[offset + 2] & 0xff) << 8 | (b[offset + 3] & 0xff);
	}

	private static void writeInt(byte[] b, int offset, int value)
	{
		for (int i = 0; i < 4; i++)
			b[offset + i] = (byte) (value >>> (24 - 8 * i));
	}
}
