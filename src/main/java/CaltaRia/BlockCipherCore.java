/*
 * Works on a block of four 16-bit words. expandKey fills the subkey array from the key once.
 * cryptBlock then uses six subkeys in each round and the last four in the output transform,
 * reading and writing the block in place.
 */
package CaltaRia;

/**
 * The IDEA block function (Lai and Massey): a 128-bit key expanded into 52 16-bit subkeys, eight
 * rounds and an output transform over one 8-byte block, big-endian. Only the encrypting subkeys are
 * made, so it serves modes that run the algorithm forward in both directions.
 */
class BlockCipherCore
{
	/**
	 * The first eight subkeys are the key; each next eight come from the key rotated left 25 bits.
	 */
	public static void expandKey(byte[] key, short[] roundKeys)
	{
		// The 128-bit key is held as two longs, with hi holding the first eight bytes, so the
		// rotation below moves bits across both halves.
		long hi = 0, lo = 0;
		for (int i = 0; i < 8; i++)
		{
			hi = (hi << 8) | (key[i] & 0xff);
			lo = (lo << 8) | (key[i + 8] & 0xff);
		}
		for (int i = 0; i < roundKeys.length; i++)
		{
			int word = i % 8;
			if (i > 0 && word == 0)
			{
				long h = (hi << 25) | (lo >>> 39);
				lo = (lo << 25) | (hi >>> 39);
				hi = h;
			}
			// Words 0 to 3 come from hi and words 4 to 7 from lo, taking bits 63..48 down to
			// 15..0. Only roundKeys.length subkeys are made, so 52 subkeys stop four words into
			// the seventh group.
			roundKeys[i] = (short) ((word < 4 ? hi : lo) >>> (48 - 16 * (word % 4)));
		}
	}

	public static void cryptBlock(byte[] block, short[] z)
	{
		int x0 = word(block, 0), x1 = word(block, 2), x2 = word(block, 4), x3 = word(block, 6);
		int k = 0;
		for (int round = 0; round < 8; round++)
		{
			x0 = mul(x0, z[k++]);
			x1 = (x1 + (z[k++] & 0xffff)) & 0xffff;
			x2 = (x2 + (z[k++] & 0xffff)) & 0xffff;
			x3 = mul(x3, z[k++]);
			int t0 = mul(x0 ^ x2, z[k++]);
			int t1 = mul((t0 + (x1 ^ x3)) & 0xffff, z[k++]);
			t0 = (t0 + t1) & 0xffff;
			x0 ^= t1;
			x3 ^= t0;
			int t = x1 ^ t0;
			x1 = x2 ^ t1;
			x2 = t;
		}
		// The last round's swap of the middle words is undone.
		put(block, 0, mul(x0, z[48]));
		// The sum can exceed 16 bits; put keeps only the low two bytes, which amounts to addition
		// modulo 65536.
		put(block, 2, x2 + (z[49] & 0xffff));
		put(block, 4, x1 + (z[50] & 0xffff));
		put(block, 6, mul(x3, z[51]));
	}

	/**
	 * Multiplication modulo 65537, where 0 stands for 65536.
	 */
	private static int mul(int a, short subkey)
	{
		// The long product avoids int overflow: 65536 times 65536 is 2^32, which is 1 modulo
		// 65537.
		long x = a == 0 ? 0x10000 : a;
		long y = (subkey & 0xffff) == 0 ? 0x10000 : (subkey & 0xffff);
		// A result of 65536 masks to 0, which keeps the rule that 0 stands for 65536.
		return (int) (x * y % 0x10001) & 0xffff;
	}

	private static int word(byte[] b, int offset)
	{
		return (b[offset] & 0xff) << 8 | (b[offset + 1] & 0xff);
	}

	private static void put(byte[] b, int offset, int value)
	{
		b[offset] = (byte) (value >>> 8);
		b[offset + 1] = (byte) value;
	}
}
