/*
 * Subclasses take in bytes through update and give the result through getDigestBytes.
 */
package CaltaRia;

import java.security.DigestException;

/**
 * Base of the hand-written digests: digestLength is in bits.
 */
abstract class BaseDigest implements Cloneable
{
	protected int digestLength;
	protected byte[] digestBytes;

	public abstract void reset() throws DigestException;

	protected abstract void update(byte[] data, int offset, int length);

	protected abstract byte[] getDigestBytes();

	/**
	 * Object.clone makes a shallow copy, so a clone shares the digestBytes array with its
	 * original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
