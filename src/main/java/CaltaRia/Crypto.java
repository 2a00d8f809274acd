package CaltaRia;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * The ciphers, MACs, hashes, random bytes and signatures of the SSH transport. Keys come as
 * RsaKey, DsaKey or KeyExchangeParams (EC); ECDSA and DSA signatures are the raw r||s value.
 */
class Crypto
{
	// "aes128", "aes256-cbc", ...: the AES descriptor with the key size of the name
	public static SymmetricAlgorithm createCipher(String name) throws CryptoException
	{
		if (!name.startsWith("aes")) {
			throw new CryptoException("Unsupported cipher: " + name);
		}
		AesSpec aes = new AesSpec();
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
			throw new BaseException(e);
		}
	}

	// an unsigned number as an SSH mpint body
	public static byte[] toMpint(byte[] unsigned)
	{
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
			return false;
		}
	}

	private static String signatureName(Object key, String hash)
	{
		if (key instanceof RsaKey) {
			return hash + "withRSA";
		}
		if (key instanceof DsaKey) {
			return hash + "withDSAinP1363Format";
		}
		if (((KeyExchangeParams) key).isEdwards()) {
			return ((KeyExchangeParams) key).curve == 3 ? "Ed25519" : "Ed448";
		}
		return hash + "withECDSAinP1363Format";
	}

	private static BigInteger number(byte[] unsigned)
	{
		return new BigInteger(1, unsigned);
	}

	private static PrivateKey toPrivateKey(Object key) throws Exception
	{
		if (key instanceof RsaKey) {
			RsaKey rsa = (RsaKey) key;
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
