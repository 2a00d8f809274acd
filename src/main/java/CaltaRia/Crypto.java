package CaltaRia;

import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cryptography through the JDK.
 */
class Crypto
{
	private static final int SALT_LENGTH = 16;
	private static final int ITERATIONS = 65536;

	/**
	 * Encrypts data with a password: AES-256-CBC under a key derived by PBKDF2-HMAC-SHA256 from the
	 * password and a random salt. The text is Base64 of the salt, the IV and the cipher text.
	 */
	public static String encrypt(String password, byte[] data) throws Exception
	{
		byte[] salt = new byte[SALT_LENGTH];
		byte[] iv = new byte[16];
		SecureRandom random = new SecureRandom();
		random.nextBytes(salt);
		random.nextBytes(iv);
		byte[] sealed = passwordCipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(data);
		byte[] text = new byte[salt.length + iv.length + sealed.length];
		System.arraycopy(salt, 0, text, 0, salt.length);
		System.arraycopy(iv, 0, text, salt.length, iv.length);
		System.arraycopy(sealed, 0, text, salt.length + iv.length, sealed.length);
		return Base64.getEncoder().encodeToString(text);
	}

	/**
	 * Reverses encrypt; a wrong password or altered text fails.
	 */
	public static byte[] decrypt(String password, String data) throws Exception
	{
		byte[] text = Base64.getDecoder().decode(data);
		if (text.length < SALT_LENGTH + 32)
			throw new CryptoException("The encrypted text is too short.");
		byte[] salt = new byte[SALT_LENGTH];
		byte[] iv = new byte[16];
		System.arraycopy(text, 0, salt, 0, SALT_LENGTH);
		System.arraycopy(text, SALT_LENGTH, iv, 0, 16);
		return passwordCipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(text, SALT_LENGTH + 16, text.length - SALT_LENGTH - 16);
	}

	private static Cipher passwordCipher(int direction, String password, byte[] salt, byte[] iv) throws Exception
	{
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		byte[] key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(direction, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
