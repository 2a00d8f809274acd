/*
 * Generates bytes with RC4: the constructor sets the identity permutation and keys it from 32
 * system-seeded bytes. seed runs the key schedule over the current state, and nextBytes runs the
 * output loop; both share state, i and j under the same lock.
 */
package CaltaRia;

import java.security.SecureRandom;

/**
 * Pseudo-random bytes from the RC4 keystream, keyed from the system generator; seed mixes more
 * key bytes in.
 */
class Rc4RandomGenerator extends RandomGenerator
{
	private int[] state = new int[256];
	private int i;
	private int j;

	public Rc4RandomGenerator()
	{
		for (int n = 0; n < 256; n++) {
			state[n] = n;
		}
		seed(new SecureRandom().generateSeed(32));
	}

	@Override
	public synchronized void seed(byte[] seed)
	{
		for (int n = 0, k = 0; n < 256; n++) {
			// Seed bytes are signed, so the mask keeps k in 0..255; an empty seed makes n %
			// seed.length throw ArithmeticException.
			k = (k + state[n] + seed[n % seed.length]) & 0xff;
			int t = state[n];
			state[n] = state[k];
			state[k] = t;
		}
		// the first keystream bytes are weak and are dropped
		nextBytes(new byte[768]);
	}

	@Override
	public synchronized void nextBytes(byte[] bytes)
	{
		for (int n = 0; n < bytes.length; n++) {
			i = (i + 1) & 0xff;
			j = (j + state[i]) & 0xff;
			int t = state[i];
			state[i] = state[j];
			state[j] = t;
			// i and j persist between calls, so two calls of 4 bytes give the same stream as one
			// call of 8.
			bytes[n] = (byte) state[(state[i] + state[j]) & 0xff];
		}
	}
}
