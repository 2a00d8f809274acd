package CaltaRia;

/**
 * One running encryption or decryption: bytes in, the same number of bytes out.
 */
abstract class CipherEngine
{
	public abstract int process(byte[] input, int offset, int length, byte[] output, int outOffset) throws CryptoException;

	public abstract int getBlockSize();
}
