/*
 * Hashes data with a MessageDigest looked up by name, from the JDK first and otherwise from
 * BouncyCastle. update feeds the message; digest returns the hash, keeps it in digestValue and
 * resets, so the object can hash the next message at once, each one preceded by the initial value
 * when there is one.
 */
package CaltaRia;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A digest looked up by algorithm name, from the JDK or else from BouncyCastle. A non-null initial
 * value is hashed first after every reset, ahead of the message.
 */
public class DigestBase extends AbstractDigest
{
	private final MessageDigest digest;
	private final byte[] initialValue;

	public DigestBase(String algorithm, byte[] initialValue) throws CryptoException
	{
		try
		{
			digest = lookUp(algorithm);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new CryptoException(algorithm + " is not supported.");
		}
		this.initialValue = initialValue;
		// blockSize is set to the digest length in bits; SHA-256 with 32 bytes gives 256.
		blockSize = digest.getDigestLength() * 8;
		// Called here so the initial value is already hashed before the first update.
		reset();
	}

	private static MessageDigest lookUp(String algorithm) throws NoSuchAlgorithmException
	{
		try
		{
			return MessageDigest.getInstance(algorithm);
		}
		catch (NoSuchAlgorithmException e)
		{
			// The BouncyCastle provider is passed for this lookup only, without registering it.
			return MessageDigest.getInstance(algorithm, new BouncyCastleProvider());
		}
	}

	@Override
	public void reset()
	{
		digest.reset();
		if (initialValue != null)
			digest.update(initialValue);
	}

	@Override
	protected void update(byte[] buffer, int offset, int length)
	{
		digest.update(buffer, offset, length);
	}

	@Override
	protected byte[] digest()
	{
		digestValue = digest.digest();
		// MessageDigest.digest already resets; reset is still needed to hash the initial value
		// again.
		reset();
		return digestValue;
	}
}
