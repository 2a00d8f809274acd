/*
 * Wraps a JDK Mac so that a stream can be authenticated while it is copied. The constructor picks
 * the algorithm, init keys it, process feeds and copies blocks, and doFinal ends the computation.
 */
package CaltaRia;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC through the JDK. process adds bytes (and copies them on); doFinal adds the last ones and keeps the result.
 */
class MacEngine
{
	private Mac mac;
	/**
	 * Stays the empty array until doFinal first runs.
	 */
	private byte[] result = Buffers.EMPTY;

	public MacEngine(String jdkName) throws CryptoException
	{
		try {
			mac = Mac.getInstance(jdkName);
		} catch (Exception e) {
			throw new CryptoException("Unsupported MAC: " + jdkName);
		}
	}

	public void init(byte[] key) throws CryptoException
	{
		try {
			mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
	}

	public void reset()
	{
		mac.reset();
	}

	// adds the bytes to the MAC and passes them on to output
	public void process(byte[] input, int offset, int length, byte[] output, int outOffset)
	{
		mac.update(input, offset, length);
		System.arraycopy(input, offset, output, outOffset, length);
	}

	public void doFinal(byte[] input, int offset, int length)
	{
		mac.update(input, offset, length);
		// Mac.doFinal also resets the Mac to its keyed state, so the next message can be processed
		// without another init.
		result = mac.doFinal();
	}

	public byte[] getResult()
	{
		return result;
	}

	public int getLength()
	{
		return mac.getMacLength();
	}
}
