/*
 * Hashes a byte stream with a Keccak sponge. update buffers input in queue until a full rate block
 * is there. absorb XORs that block into the 25 lanes and runs the 24-round permutation, and digest
 * pads the last partial block, absorbs it and reads the output from the lanes. Subclasses choose
 * rateBytes and outputBits and must then call reset, since reset sizes queue to the rate.
 */
package CaltaRia;

/**
 * Keccak sponge over the Keccak-f[1600] permutation, with Keccak's original padding (0x01 ... 0x80).
 * Subclasses set rateBytes and outputBits and then call reset.
 */
public class KeccakDigest extends AbstractDigest implements Cloneable
{
	/**
	 * XORed into lane 0 at the end of round r as RC[r], one value per round.
	 */
	private static final long[] RC = {
		0x0000000000000001L, 0x0000000000008082L, 0x800000000000808aL, 0x8000000080008000L, 0x000000000000808bL,
		0x0000000080000001L, 0x8000000080008081L, 0x8000000000008009L, 0x000000000000008aL, 0x0000000000000088L,
		0x0000000080008009L, 0x000000008000000aL, 0x000000008000808bL, 0x800000000000008bL, 0x8000000000008089L,
		0x8000000000008003L, 0x8000000000008002L, 0x8000000000000080L, 0x000000000000800aL, 0x800000008000000aL,
		0x8000000080008081L, 0x8000000000008080L, 0x0000000080000001L, 0x8000000080008008L };
	/**
	 * Rotation for lane x + 5y in the rho step, indexed the same way as lanes.
	 */
	private static final int[] ROTATION = {
		0, 1, 62, 28, 27, 36, 44, 6, 55, 20, 3, 10, 43, 25, 39, 41, 45, 15, 21, 8, 18, 2, 61, 56, 14 };

	protected int outputBits = 256;
	protected int rateBytes = 136;
	private long[] lanes = new long[25];
	private byte[] queue = new byte[200];
	private int queued;

	@Override
	public void reset()
	{
		lanes = new long[25];
		// The queue holds exactly one rate block; update and digest index it up to rateBytes - 1.
		queue = new byte[rateBytes];
		queued = 0;
		blockSize = outputBits;
	}

	@Override
	protected void update(byte[] data, int offset, int length)
	{
		for (int i = 0; i < length; i++)
		{
			queue[queued++] = data[offset + i];
			// queued never stays at rateBytes, because absorb sets it back to 0, so digest always
			// finds at least one free byte.
			if (queued == rateBytes)
				absorb();
		}
	}

	@Override
	protected byte[] digest()
	{
		for (int i = queued; i < rateBytes; i++)
			queue[i] = 0;
		// Both pad bytes are XORed, so when queued is rateBytes - 1 they fall on the same byte,
		// which becomes 0x81.
		queue[queued] ^= 0x01;
		queue[rateBytes - 1] ^= (byte) 0x80;
		absorb();
		digestValue = new byte[outputBits / 8];
		for (int i = 0; i < digestValue.length; i++)
			digestValue[i] = (byte) (lanes[i / 8] >>> (8 * (i % 8)));
		return digestValue;
	}

	private void absorb()
	{
		for (int i = 0; i < rateBytes; i++)
			lanes[i / 8] ^= (queue[i] & 0xffL) << (8 * (i % 8));
		queued = 0;
		long[] a = lanes;
		long[] c = new long[5];
		long[] b = new long[25];
		for (int round = 0; round < 24; round++)
		{
			// Column parities c[x]; each column is then XORed with its left neighbour's parity and
			// its right neighbour's parity rotated by one.
			for (int x = 0; x < 5; x++)
				c[x] = a[x] ^ a[x + 5] ^ a[x + 10] ^ a[x + 15] ^ a[x + 20];
			for (int x = 0; x < 5; x++)
			{
				long d = c[(x + 4) % 5] ^ Long.rotateLeft(c[(x + 1) % 5], 1);
				for (int y = 0; y < 25; y += 5)
					a[x + y] ^= d;
			}
			// Rotates each lane and moves lane (x, y) to (y, 2x + 3y mod 5). It writes into b so
			// that no lane still to be read is overwritten.
			for (int x = 0; x < 5; x++)
				for (int y = 0; y < 5; y++)
					b[y + 5 * ((2 * x + 3 * y) % 5)] = Long.rotateLeft(a[x + 5 * y], ROTATION[x + 5 * y]);
			// Each lane becomes itself XOR (NOT the next lane AND the one after) along its row,
			// all read from b.
			for (int x = 0; x < 5; x++)
				for (int y = 0; y < 25; y += 5)
					a[x + y] = b[x + y] ^ (~b[(x + 1) % 5 + y] & b[(x + 2) % 5 + y]);
			a[0] ^= RC[round];
		}
	}

	/**
	 * Copies the running state, so the copy continues the same message.
	 */
	protected void copyStateTo(KeccakDigest target)
	{
		target.outputBits = outputBits;
		target.rateBytes = rateBytes;
		target.blockSize = blockSize;
		target.lanes = lanes.clone();
		target.queue = queue.clone();
		target.queued = queued;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		KeccakDigest result = new KeccakDigest();
		copyStateTo(result);
		return result;
	}
}
