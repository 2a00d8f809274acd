/*
 * Computes a 160-bit digest by the SHA-1 steps. update fills a 64-byte buffer and runs
 * processBlock on each full block, which folds the block into the state words while a bit count
 * grows. getDigestBytes pads the final block once, appends that count and writes the state out;
 * finished makes later calls return the same bytes until reset.
 */
package CaltaRia;

import java.security.DigestException;

public class Sha1Digest extends BaseDigest
{
	private static final int[] ROUND_CONSTANTS = { 0x5a827999, 0x6ed9eba1, 0x8f1bbcdc, 0xca62c1d6 };
	private static final int DIGEST_BYTES = 20;

	private int[] state = new int[DIGEST_BYTES];
	private int bufferPos = 0;
	private byte buffer[] = new byte[64];
	/**
	 * The message length in bits as one 64-bit count: bitCountLow holds the low 32 bits read as
	 * unsigned, and bitCountHigh holds the carry.
	 */
	private int bitCountHigh = 0, bitCountLow = 0;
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

		for (int i = 0; i < DIGEST_BYTES; i++)
			result.state[i] = state[i];

		result.bufferPos = bufferPos;

		for (int i = 0; i < buffer.length; i++)
			result.buffer[i] = buffer[i];

		result.bitCountHigh = bitCountHigh;
		result.bitCountLow = bitCountLow;
		result.finished = finished;

		for (int i = 0; i < words.length; i++)
			result.words[i] = words[i];

		return result;
	}

	@Override
	public void reset() throws DigestException
	{
		bitCountLow = 0;
		bitCountHigh = 0;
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
		if (!finished)
		{
			padAndProcess();

			// Once padding is processed, the buffer and count are cleared and only the state words
			// keep the result; finished prevents padding a second time.
			for (int i = 0; i < 64; i++)
				buffer[i] = 0;

			bitCountLow = 0;
			bitCountHigh = 0;
			finished = true;
		}
		digestBytes = new byte[DIGEST_BYTES];
		for (int i = 0; i < DIGEST_BYTES; i++)
			digestBytes[i] = (byte)(state[i >>> 2] >>> (8 * (3 - (i & 0x03))));
		return digestBytes;
	}

	@Override
	protected void update(byte sourceArray[], int offset, int dataLength)
	{
		if (sourceArray == null)
			throw new NullDataException("data");

		while (dataLength > 0)
		{
			// Copies only what fits in the block: with bufferPos 50 and 30 bytes, 14 bytes
			// complete the block, which is processed, and then 16 bytes start the next one.
			int bytesCopied = Math.min(dataLength, 64 - bufferPos);
			Threads.copy(sourceArray, offset, buffer, bufferPos, bytesCopied);
			offset += bytesCopied;
			dataLength -= bytesCopied;
			bufferPos += bytesCopied;

			int newBitCountLow = bitCountLow + (bytesCopied * 8);

			// A negative low count is at least 2^31 read as unsigned; if it becomes non-negative
			// after the add, it has wrapped past 2^32, so the carry goes to the high word.
			if (bitCountLow < 0 && newBitCountLow >= 0)
			{
				bitCountHigh++;
				if (bitCountHigh == 0)
					return;
			}
			bitCountLow = newBitCountLow;
			if (bufferPos == 64)
				processBlock();
		}
	}

	private void processBlock()
	{
		int i;
		for (i = 0; i < 16; i++)
		{
			words[i] = (buffer[i * 4] << 24) & 0xff << 24;
			words[i] |= (buffer[i * 4 + 1] << 16) & 0xff << 16;
			words[i] |= (buffer[i * 4 + 2] << 8) & 0xff << 8;
			words[i] |= (buffer[i * 4 + 3]) & 0xff;
		}

		for (; i < 80; i++)
		{
			int temp = words[i - 3] ^ words[i - 8] ^ words[i - 14] ^ words[i - 16];
			words[i] = (temp << 1) | ((temp) >>> 31);
		}

		int word0 = state[0];
		int word1 = state[1];
		int word2 = state[2];
		int word3 = state[3];
		int word4 = state[4];
		int step;

		// Four rounds of 20 steps differ only in their mixing function and constant; each step
		// rotates word0 left by 5 and word1 left by 30 while shifting the words down.
		for (step = 0; step < 20; step++)
		{
			int temp = ((word0 << 5) | (word0 >>> 27)) + ((word1 & word2) | ((~word1 & word3))) + word4 + words[step] + ROUND_CONSTANTS[0];
			word4 = word3;
			word3 = word2;
			word2 = (word1 << 30) | (word1 >>> 2);
			word1 = word0;
			word0 = temp;
		}

		for (; step < 40; step++)
		{
			int temp = ((word0 << 5) | (word0 >>> 27)) + (word1 ^ word2 ^ word3) + word4 + words[step] + ROUND_CONSTANTS[1];
			word4 = word3;
			word3 = word2;
			word2 = (word1 << 30) | (word1 >>> 2);
			word1 = word0;
			word0 = temp;
		}

		for (; step < 60; step++)
		{
			int temp = ((word0 << 5) | (word0 >>> 27)) + ((word1 & word2) | (word1 & word3) | (word2 & word3)) + word4 + words[step] + ROUND_CONSTANTS[2];
			word4 = word3;
			word3 = word2;
			word2 = (word1 << 30) | (word1 >>> 2);
			word1 = word0;
			word0 = temp;
		}

		for (; step < 80; step++)
		{
			int temp = ((word0 << 5) | (word0 >>> 27)) + (word1 ^ word2 ^ word3) + word4 + words[step] + ROUND_CONSTANTS[3];
			word4 = word3;
			word3 = word2;
			word2 = (word1 << 30) | (word1 >>> 2);
			word1 = word0;
			word0 = temp;
		}

		// Adding the block's result to the running state chains the blocks, and resetting
		// bufferPos lets update and padAndProcess refill the buffer from its start.
		state[0] += word0;
		state[1] += word1;
		state[2] += word2;
		state[3] += word3;
		state[4] += word4;
		bufferPos = 0;
	}

	private void padAndProcess()
	{

		// Past 55 bytes there is no room for the 0x80 marker plus the 8-byte length, so the marker
		// ends this block and the length goes in an extra zeroed block; at bufferPos 60, bytes 60
		// to 63 are filled, then bytes 0 to 55 are zeroed.
		if (bufferPos > 55)
		{
			buffer[bufferPos++] = (byte)0x80;
			while (bufferPos < 64)
				buffer[bufferPos++] = 0;
			processBlock();
			while (bufferPos < 56)
				buffer[bufferPos++] = 0;
		}
		else
		{
			buffer[bufferPos++] = (byte)0x80;
			while (bufferPos < 56)
				buffer[bufferPos++] = 0;
		}
		// The 64-bit bit count fills bytes 56 to 63, high word first, each word big-endian.
		buffer[56] = (byte)(bitCountHigh >>> 24);
		buffer[57] = (byte)(bitCountHigh >>> 16);
		buffer[58] = (byte)(bitCountHigh >>> 8);
		buffer[59] = (byte)(bitCountHigh);
		buffer[60] = (byte)(bitCountLow >>> 24);
		buffer[61] = (byte)(bitCountLow >>> 16);
		buffer[62] = (byte)(bitCountLow >>> 8);
		buffer[63] = (byte)(bitCountLow);
		processBlock();
	}
}
