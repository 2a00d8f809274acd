package CaltaRia;

import java.security.DigestException;

/**
 * SHA-1 over 64-byte blocks with a 160-bit result.
 */
public class Sha1Digest extends BaseDigest
{
	private static final int[] ROUND_CONSTANTS = { 0x5a827999, 0x6ed9eba1, 0x8f1bbcdc, 0xca62c1d6 };
	/**
	 * Serves as both the state array size (only entries 0 to 4 are used) and the digest length in
	 * bytes: 20 = 160 / 8.
	 */
	private static final int BLOCK_WORDS = 20;

	private int[] state = new int[BLOCK_WORDS];
	private int bufferPos = 0;
	private byte buffer[] = new byte[64];
	/**
	 * The message length in bits, kept as a 64-bit count split across two ints.
	 */
	private int byteCountHigh = 0, byteCountLow = 0;
	private boolean finished = false;

	private int[] words = new int[80];

	public Sha1Digest()
	{
		digestLength = 160;
		try
		{
			reset();
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		Sha1Digest result = new Sha1Digest();

		for (int i1 = 0; i1 < BLOCK_WORDS; i1++)
			result.state[i1] = state[i1];

		result.bufferPos = bufferPos;

		for (int i1 = 0; i1 < buffer.length; i1++)
			result.buffer[i1] = buffer[i1];

		result.byteCountHigh = byteCountHigh;
		result.byteCountLow = byteCountLow;
		result.finished = finished;

		for (int i1 = 0; i1 < words.length; i1++)
			result.words[i1] = words[i1];

		return result;
	}

	@Override
	public void reset() throws DigestException
	{
		byteCountLow = 0;
		byteCountHigh = 0;
		bufferPos = 0;
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
		state[4] = 0xc3d2e1f0;
		finished = false;
	}

	@Override
	protected byte[] getDigestBytes()
	{
		// Padding is applied only once; later calls re-read the finished state.
		if (!finished)
		{
			padAndProcess();

			for (int i1 = 0; i1 < 64; i1++)
				buffer[i1] = 0;

			byteCountLow = 0;
			byteCountHigh = 0;
			finished = true;
		}
		digestBytes = new byte[BLOCK_WORDS];
		for (int i1 = 0; i1 < BLOCK_WORDS; i1++)
			digestBytes[i1] = (byte)(state[i1 >>> 2] >>> (8 * (3 - (i1 & 0x03))));
		return digestBytes;
	}

	@Override
	protected void update(byte sourceArray[], int offset, int dataLength)
	{
		if (sourceArray == null)
			throw new NullDataException("data");

		while (dataLength > 0)
		{
			// Copies only up to the end of the current 64-byte block.
			int bytesCopied = Math.min(dataLength, 64 - bufferPos);
			Threads.copy(sourceArray, offset, buffer, bufferPos, bytesCopied);
			offset += bytesCopied;
			dataLength -= bytesCopied;
			bufferPos += bytesCopied;

			// The low half is treated as unsigned. It has wrapped when it goes from negative to
			// non-negative, e.g. -512 + 512 = 0, and then one is carried into the high half. If
			// the high half also wraps, the input exceeds 2^64 bits and the rest is ignored.
			int newByteCountLow = byteCountLow + (bytesCopied * 8);

			if (byteCountLow < 0 && newByteCountLow >= 0)
			{
				byteCountHigh++;
				if (byteCountHigh == 0)
					return;
			}
			byteCountLow = newByteCountLow;
			if (bufferPos == 64)
				processBlock();
		}
	}

	private void processBlock()
	{
		int n1;
		for (n1 = 0; n1 < 16; n1++)
		{
			// Shift binds tighter than &, so each term is masked to its own byte lane, undoing
			// sign extension of negative bytes.
			words[n1] = (buffer[n1 * 4] << 24) & 0xff << 24;
			words[n1] |= (buffer[n1 * 4 + 1] << 16) & 0xff << 16;
			words[n1] |= (buffer[n1 * 4 + 2] << 8) & 0xff << 8;
			words[n1] |= (buffer[n1 * 4 + 3]) & 0xff;
		}

		// Expands the 16 block words to 80, each the XOR of four earlier words rotated left by
		// one.
		for (; n1 < 80; n1++)
		{
			int temp = words[n1 - 3] ^ words[n1 - 8] ^ words[n1 - 14] ^ words[n1 - 16];
			words[n1] = (temp << 1) | ((temp) >>> 31);
		}

		int word0 = state[0];
		int word1 = state[1];
		int word2 = state[2];
		int word3 = state[3];
		int word4 = state[4];
		int i1;

		// Four rounds of 20 steps, each with its own mixing function and constant.
		for (i1 = 0; i1 < 20; i1++)
		{
			int temp = ((word0 << 5) | (word0 >>> 27)) + ((word1 & word2) | ((~word1 & word3))) + word4 + words[i1] + ROUND_CONSTANTS[0];
			word4 = word3;
			word3 = word2;
			word2 = (word1 << 30) | (word1 >>> 2);
			word1 = word0;
			word0 = temp;
		}

		for (; i1 < 40; i1++)
		{
			int temp = ((word0 << 5) | (word0 >>> 27)) + (word1 ^ word2 ^ word3) + word4 + words[i1] + ROUND_CONSTANTS[1];
			word4 = word3;
			word3 = word2;
			word2 = (word1 << 30) | (word1 >>> 2);
			word1 = word0;
			word0 = temp;
		}

		for (; i1 < 60; i1++)
		{
			int temp = ((word0 << 5) | (word0 >>> 27)) + ((word1 & word2) | (word1 & word3) | (word2 & word3)) + word4 + words[i1] + ROUND_CONSTANTS[2];
			word4 = word3;
			word3 = word2;
			word2 = (word1 << 30) | (word1 >>> 2);
			word1 = word0;
			word0 = temp;
		}

		for (; i1 < 80; i1++)
		{
			int temp = ((word0 << 5) | (word0 >>> 27)) + (word1 ^ word2 ^ word3) + word4 + words[i1] + ROUND_CONSTANTS[3];
			word4 = word3;
			word3 = word2;
			word2 = (word1 << 30) | (word1 >>> 2);
			word1 = word0;
			word0 = temp;
		}

		state[0] += word0;
		state[1] += word1;
		state[2] += word2;
		state[3] += word3;
		state[4] += word4;
		bufferPos = 0;
	}

	private void padAndProcess()
	{

		// If fewer than 9 bytes remain for 0x80 plus the 8-byte length, padding spills into an
		// extra block. For example, at bufferPos 56 the 0x80 goes at 56, zeros fill to 63, that
		// block is processed, then 56 zero bytes precede the length.
		if (bufferPos > 55)
		{
			buffer[bufferPos++] = (byte)0x80;
			while (bufferPos < 64)
				buffer[bufferPos++] = 0;
			processBlock();
			// processBlock has reset bufferPos to 0, so this zero-fills a fresh block.
			while (bufferPos < 56)
				buffer[bufferPos++] = 0;
		}
		else
		{
			buffer[bufferPos++] = (byte)0x80;
			while (bufferPos < 56)
				buffer[bufferPos++] = 0;
		}
		buffer[56] = (byte)(byteCountHigh >>> 24);
		buffer[57] = (byte)(byteCountHigh >>> 16);
		buffer[58] = (byte)(byteCountHigh >>> 8);
		buffer[59] = (byte)(byteCountHigh);
		buffer[60] = (byte)(byteCountLow >>> 24);
		buffer[61] = (byte)(byteCountLow >>> 16);
		buffer[62] = (byte)(byteCountLow >>> 8);
		buffer[63] = (byte)(byteCountLow);
		processBlock();
	}
}
