/*
 * Holds the settings block cipher implementations share: key and IV with their sizes in bits, and
 * the mode and padding codes. setKey checks a key against the first legal key size range before
 * storing it and its bit size. The transform factories are left to subclasses.
 */
package CaltaRia;

/**
 * Block cipher descriptor: legal sizes, the chosen block, IV and key sizes in bits, the mode
 * (1 CBC, 2 ECB) and the padding (1 none, 2 PKCS#7).
 */
abstract class SymmetricAlgorithm
{
	protected KeySizes[] legalKeySizes;
	protected KeySizes[] legalBlockSizes;
	protected int blockSize;
	protected int ivSize;
	protected int keySize;
	protected int mode;
	protected int padding;
	protected byte[] key;
	protected byte[] iv;

	public void setKey(byte[] key) throws CryptoException
	{
		// Only legalKeySizes[0] is consulted, with the length in bits: a 16-byte key is checked as
		// 128.
		if (!legalKeySizes[0].allows(key.length * 8)) {
			throw new CryptoException("Invalid key size: " + key.length * 8 + " bits.");
		}
		this.key = key;
		keySize = key.length * 8;
	}

	public void setIV(byte[] iv)
	{
		// The IV is stored as given; no size is checked or recorded here.
		this.iv = iv;
	}

	public abstract void initEncryptor() throws CryptoException;

	public abstract void initDecryptor() throws CryptoException;

	public abstract CryptoTransform createEncryptor(byte[] key, byte[] iv) throws CryptoException;

	public abstract CryptoTransform createDecryptor(byte[] key, byte[] iv) throws CryptoException;
}
