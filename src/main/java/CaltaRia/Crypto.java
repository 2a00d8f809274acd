/*
 * Wraps JDK cryptography in static helpers that take the transport's own key and algorithm
 * objects. Password encryption derives an AES key with PBKDF2 on every call. It packs salt, IV and
 * sealed bytes into one Base64 string, and decrypt unpacks them in the same order. Signing and
 * verifying first pick a JDK algorithm name from the key's class, then turn the key into a JDK
 * key. RsaKey and DsaKey are rebuilt from their unsigned byte fields, and any other key is cast to
 * KeyExchangeParams so its stored JDK keys can be used.
 */
package CaltaRia;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cryptography through the JDK: password encryption, and the ciphers, MACs, hashes, random bytes
 * and signatures of the SSH transport. Keys come as RsaKey, DsaKey or KeyExchangeParams (EC);
 * ECDSA and DSA signatures are the raw r||s value.
 */
class Crypto
{
	/**
	 * The salt fills the first 16 bytes of the encrypted text, and decrypt reads the same count
	 * back.
	 */
	private static final int SALT_LENGTH = 16;
	/**
	 * Encrypt and decrypt must use the same PBKDF2 round count, or the derived keys differ and
	 * decryption fails the GCM tag check.
	 */
	private static final int ITERATIONS = 65536;

	/**
	 * Encrypts data with a password: AES-256-GCM under a key derived by PBKDF2-HMAC-SHA256 from the
	 * password and a random salt. The text is Base64 of the salt, the IV and the cipher text with its
	 * 16-byte tag.
	 */
	public static String encrypt(String password, byte[] data) throws Exception
	{
		byte[] salt = new byte[SALT_LENGTH];
		byte[] iv = new byte[16];
		SecureRandom random = new SecureRandom();
		random.nextBytes(salt);
		random.nextBytes(iv);
		// The text layout is salt in bytes 0–15, IV in bytes 16–31, then the sealed bytes. For 10
		// bytes of data, GCM gives 10 + 16 = 26 sealed bytes, so the text is 58 bytes, or 80
		// Base64 characters.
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
		// The smallest valid text is 48 bytes: 16 of salt, 16 of IV, and the 16-byte tag that even
		// empty data gets.
		if (text.length < SALT_LENGTH + 32)
			throw new CryptoException("The encrypted text is too short.");
		byte[] salt = new byte[SALT_LENGTH];
		byte[] iv = new byte[16];
		System.arraycopy(text, 0, salt, 0, SALT_LENGTH);
		System.arraycopy(text, SALT_LENGTH, iv, 0, 16);
		// GCM checks the tag inside doFinal, so a wrong password or changed bytes throw here and
		// return no data.
		return passwordCipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(text, SALT_LENGTH + 16, text.length - SALT_LENGTH - 16);
	}

	private static Cipher passwordCipher(int direction, String password, byte[] salt, byte[] iv) throws Exception
	{
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		// The key is derived again on every call from the given salt, so each encrypt, with its
		// fresh salt, uses a different key for the same password.
		byte[] key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(direction, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}

	// "aes128", "aes256-cbc", ...: the AES descriptor with the key size of the name
	public static SymmetricAlgorithm createCipher(String name) throws CryptoException
	{
		if (!name.startsWith("aes")) {
			throw new CryptoException("Unsupported cipher: " + name);
		}
		AesSpec aes = new AesSpec();
		// Characters 3 to 5 are read as the key size, so "aes256-cbc" gives 256. Any suffix after
		// the size is not read here.
		aes.keySize = Integer.parseInt(name.substring(3, 6));
		return aes;
	}

	public static void setCipherMode(SymmetricAlgorithm cipher, int mode)
	{
		cipher.mode = mode;
	}

	public static void setPadding(SymmetricAlgorithm cipher, int padding)
	{
		cipher.padding = padding;
	}

	public static int getBlockSize(CipherEngine cipher)
	{
		return cipher.getBlockSize();
	}

	// "hmacsha256" gives HmacSHA256
	public static MacEngine createMac(String name) throws CryptoException
	{
		return new MacEngine("Hmac" + name.substring(4).toUpperCase());
	}

	public static void initMac(MacEngine mac, byte[] key) throws CryptoException
	{
		mac.init(key);
	}

	public static byte[] getMac(MacEngine mac)
	{
		return mac.getResult();
	}

	// in bits
	public static int getMacLength(MacEngine mac)
	{
		return mac.getLength() * 8;
	}

	public static HashAlgorithm createHash(String name) throws CryptoException
	{
		return new HashAlgorithm(name);
	}

	public static void fillRandom(byte[] data, int offset, int length)
	{
		System.arraycopy(randomBytes(length), 0, data, offset, length);
	}

	public static byte[] randomBytes(int count)
	{
		try {
			return CryptoRandom.nextBytes(count);
		} catch (CryptoException e) {
			// randomBytes declares no checked exception, so a CryptoException leaves it wrapped as
			// a BaseException.
			throw new BaseException(e);
		}
	}

	// an unsigned number as an SSH mpint body
	public static byte[] toMpint(byte[] unsigned)
	{
		// Signum 1 reads the bytes as positive. toByteArray then drops leading zero bytes and adds
		// one zero byte when the top bit is set: {0x80} gives {0x00, 0x80}, and {0x00, 0x01} gives
		// {0x01}.
		return new BigInteger(1, unsigned).toByteArray();
	}

	public static byte[] sign(Object key, byte[] data, String hash) throws CryptoException
	{
		try {
			Signature signer = Signature.getInstance(signatureName(key, hash));
			signer.initSign(toPrivateKey(key));
			signer.update(data);
			return signer.sign();
		} catch (CryptoException e) {
			// A CryptoException passes through unchanged, while any other failure, such as an
			// unknown algorithm or a bad key spec, is wrapped with its message.
			throw e;
		} catch (Exception e) {
			throw new CryptoException("Cannot sign: " + e.getMessage());
		}
	}

	public static boolean verify(Object key, byte[] signature, byte[] data, String hash)
	{
		try {
			Signature verifier = Signature.getInstance(signatureName(key, hash));
			verifier.initVerify(toPublicKey(key));
			verifier.update(data);
			return verifier.verify(signature);
		} catch (Exception e) {
			// Every failure, including a bad key or a malformed signature, reads as a failed check
			// and not as an error.
			return false;
		}
	}

	private static String signatureName(Object key, String hash)
	{
		if (key instanceof RsaKey) {
			// For example, hash "SHA256" with an RsaKey gives "SHA256withRSA".
			return hash + "withRSA";
		}
		if (key instanceof DsaKey) {
			return hash + "withDSAinP1363Format";
		}
		// Edwards keys ignore the hash: curve 3 selects Ed25519, and any other Edwards curve
		// selects Ed448.
		if (((KeyExchangeParams) key).isEdwards()) {
			return ((KeyExchangeParams) key).curve == 3 ? "Ed25519" : "Ed448";
		}
		return hash + "withECDSAinP1363Format";
	}

	private static BigInteger number(byte[] unsigned)
	{
		// Signum 1 keeps a set top bit from making the number negative, so {0xFF} is 255, not -1.
		return new BigInteger(1, unsigned);
	}

	private static PrivateKey toPrivateKey(Object key) throws Exception
	{
		if (key instanceof RsaKey) {
			RsaKey rsa = (RsaKey) key;
			// Without the prime P the key is built from modulus and private exponent alone. With
			// it, every CRT field is read.
			if (rsa.primeP == null) {
				return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(number(rsa.modulus), number(rsa.privateExponent)));
			}
			return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(number(rsa.modulus),
					number(rsa.publicExponent), number(rsa.privateExponent), number(rsa.primeP), number(rsa.primeQ),
					number(rsa.primeExponentP), number(rsa.primeExponentQ), number(rsa.crtCoefficient)));
		}
		if (key instanceof DsaKey) {
			DsaKey dsa = (DsaKey) key;
			return KeyFactory.getInstance("DSA").generatePrivate(new DSAPrivateKeySpec(number(dsa.x), number(dsa.p), number(dsa.q), number(dsa.g)));
		}
		// Any other key object is taken as KeyExchangeParams and must already hold a JDK private
		// key.
		return ((KeyExchangeParams) key).privateKey;
	}

	private static PublicKey toPublicKey(Object key) throws Exception
	{
		if (key instanceof RsaKey) {
			RsaKey rsa = (RsaKey) key;
			return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(number(rsa.modulus), number(rsa.publicExponent)));
		}
		if (key instanceof DsaKey) {
			DsaKey dsa = (DsaKey) key;
			return KeyFactory.getInstance("DSA").generatePublic(new DSAPublicKeySpec(number(dsa.y), number(dsa.p), number(dsa.q), number(dsa.g)));
		}
		return ((KeyExchangeParams) key).jdkPublicKey;
	}
}
