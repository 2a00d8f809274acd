/*
 * Decrypting form of AesEncryptor: same checks and transformation, with Cipher.DECRYPT_MODE as the
 * direction.
 */
package CaltaRia;

import javax.crypto.Cipher;

class AesDecryptor extends AesEncryptor
{
	public AesDecryptor(byte[] key, byte[] iv, int mode, int padding, int blockBytes) throws CryptoException
	{
		super(key, iv, mode, padding, blockBytes, Cipher.DECRYPT_MODE);
	}
}
