/*
 * Template for the hashes: computeHash fixes the order reset, update, digest over one whole
 * message, and subclasses supply the three steps.
 */
package CaltaRia;

/**
 * Base of the message digests: subclasses take input through update and give the hash from
 * digest; computeHash runs the three steps over one message.
 */
public abstract class AbstractDigest
{
	/** Size of the hash in bits. */
	protected int blockSize;
	/** The last hash computed. */
	protected byte[] digestValue;

	/**
	 * Starts a new message.
	 */
	public abstract void reset() throws CryptoException;

	protected abstract void update(byte[] buffer, int offset, int length);

	protected abstract byte[] digest();

	/**
	 * The hash of data.
	 */
	public byte[] computeHash(byte[] data) throws CryptoException
	{
		// Resetting first keeps input from earlier update calls out of this hash.
		reset();
		update(data, 0, data.length);
		return digest();
	}
}
