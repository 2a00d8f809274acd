/*
 * Fills a new array of the requested length from RandomGenerator's default.
 */
package CaltaRia;

class CryptoRandom
{
	public static byte[] nextBytes(int count) throws CryptoException
	{
		byte[] bytes = new byte[count];
		RandomGenerator.getDefault().nextBytes(bytes);
		return bytes;
	}
}
