/*
 * Converts raw key bytes to six int words and back. Each call runs one 8-byte block through a
 * fresh JDK DESede cipher in ECB with no padding, writing the result over the block.
 */
package CaltaRia;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES (DES-EDE3) on one 8-byte block, through the JDK. A 16-byte key is taken as K1 K2 K1.
 */
class BlockCodec
{
	/**
	 * The 24 key bytes as six big-endian words.
	 */
	public static int[] createKey(byte[] rawKey)
	{
		byte[] key = new byte[24];
		// Bytes past the 24th are ignored.
		System.arraycopy(rawKey, 0, key, 0, Math.min(24, rawKey.length));
		if (rawKey.length == 16)
			System.arraycopy(rawKey, 0, key, 16, 8);
		int[] words = new int[6];
		for (int i = 0; i < 24; i++)
			words[i / 4] = (words[i / 4] << 8) | (key[i] & 0xff);
		return words;
	}

	public static void encryptBlock(byte[] block, int[] key) throws Exception
	{
		run(Cipher.ENCRYPT_MODE, block, key);
	}

	public static void decryptBlock(byte[] block, int[] key) throws Exception
	{
		run(Cipher.DECRYPT_MODE, block, key);
	}

	private static void run(int direction, byte[] block, int[] key) throws Exception
	{
		byte[] raw = new byte[24];
		for (int i = 0; i < 24; i++)
			raw[i] = (byte) (key[i / 4] >>> (24 - 8 * (i % 4)));
		// A new Cipher is built for each block from the words turned back into bytes. Only the
		// first 8 bytes of block are used.
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(direction, new SecretKeySpec(raw, "DESede"));
		System.arraycopy(cipher.doFinal(block, 0, 8), 0, block, 0, 8);
	}
}
