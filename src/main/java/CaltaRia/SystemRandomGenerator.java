/*
 * Produces random bytes and takes seeds through one SecureRandom that every instance shares.
 */
package CaltaRia;

import java.security.SecureRandom;

class SystemRandomGenerator extends RandomGenerator
{
	private static final SecureRandom random = new SecureRandom();

	@Override
	public void nextBytes(byte[] bytes)
	{
		random.nextBytes(bytes);
	}

	@Override
	public void seed(byte[] seed)
	{
		random.setSeed(seed);
	}
}
