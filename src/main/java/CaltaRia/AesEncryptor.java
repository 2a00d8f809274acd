package CaltaRia;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES through the JDK, in CBC (mode 1) or ECB (mode 2), with no padding (1) or PKCS#7 (2). The
 * JDK runs the 16-byte AES block only. With PKCS#7 each process call is a whole message: it is
 * padded on encrypt and unpadded on decrypt.
 */
class AesEncryptor extends CryptoTransform
{
	private Cipher cipher;
	private boolean padded;

	public AesEncryptor(byte[] key, byte[] iv, int mode, int padding, int blockBytes) throws CryptoException
	{
		this(key, iv, mode, padding, blockBytes, Cipher.ENCRYPT_MODE);
	}

	protected AesEncryptor(byte[] key, byte[] iv, int mode, int padding, int blockBytes, int direction) throws CryptoException
	{
		if (blockBytes != 16) {
			throw new CryptoException("Block size " + blockBytes * 8 + " is not supported.");
		}
		padded = padding == 2;
		try {
			cipher = Cipher.getInstance("AES/" + (mode == 2 ? "ECB" : "CBC") + (padding == 2 ? "/PKCS5Padding" : "/NoPadding"));
			if (mode == 2) {
				cipher.init(direction, new SecretKeySpec(key, "AES"));
			} else {
				cipher.init(direction, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			}
		} catch (Exception e) {
			throw new CryptoException("Cannot create AES cipher: " + e.getMessage());
		}
	}

	@Override
	public int process(byte[] input, int offset, int length, byte[] output, int outOffset) throws CryptoException
	{
		try {
			return padded ? cipher.doFinal(input, offset, length, output, outOffset) : cipher.update(input, offset, length, output, outOffset);
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
	}

	@Override
	public int getBlockSize()
	{
		return 16;
	}
}
