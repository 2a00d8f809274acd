/*
 * Subclasses name the cipher and supply encrypt and decrypt, which take text and return text and
 * may either throw.
 */
package CaltaRia;

/**
 * A named cipher that turns text into encrypted text and back.
 */
abstract class BaseCipher
{
	public abstract void resetCipher();

	public abstract String getName();

	public abstract String encrypt(String data) throws Exception;

	public abstract String decrypt(String data) throws Exception;
}
