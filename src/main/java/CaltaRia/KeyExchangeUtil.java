/*
 * Creates ephemeral key pairs and derives shared secrets for ECDH and X25519, and checks a CA
 * signature with an RSA key. generateKey fills a KeyExchangeParams from a fresh JDK key pair for
 * the curve that selectCurve stored in the EcKeyPair, so selectCurve must come first.
 * computeSharedSecret then combines our params with the other side's once its public value has
 * been set.
 */
package CaltaRia;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.XECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.NamedParameterSpec;
import javax.crypto.KeyAgreement;

/**
 * ECDH (RFC 5656) and X25519 (RFC 8731) key agreement and the CA check of host certificates.
 */
class KeyExchangeUtil
{
	public static EcKeyPair newKeyPair(String provider)
	{
		return new EcKeyPair();
	}

	public static void selectCurve(EcKeyPair pair, int curve)
	{
		pair.curve = curve;
	}

	public static Object generateKey(EcKeyPair pair, boolean forAgreement) throws CryptoException
	{
		try {
			KeyExchangeParams key = new KeyExchangeParams();
			key.curve = pair.curve;
			KeyPairGenerator generator;
			// Curve 5 takes the XDH generator with X25519; every other number is looked up as a
			// named EC curve.
			if (pair.curve == 5) {
				generator = KeyPairGenerator.getInstance("XDH");
				generator.initialize(NamedParameterSpec.X25519);
			} else {
				generator = KeyPairGenerator.getInstance("EC");
				generator.initialize(new ECGenParameterSpec(EcCurves.jdkName(pair.curve)));
			}
			KeyPair keys = generator.generateKeyPair();
			key.privateKey = keys.getPrivate();
			key.jdkPublicKey = keys.getPublic();
			if (pair.curve == 5) {
				// Only X25519 gets its raw bytes here; EC public points are produced later by
				// encodePoint.
				key.setX25519PublicKey((XECPublicKey) keys.getPublic());
			}
			return key;
		} catch (Exception e) {
			// Any failure, including an unknown curve name, becomes a CryptoException carrying the
			// cause's message.
			throw new CryptoException("Cannot generate key: " + e.getMessage());
		}
	}

	// the shared secret of our private key and the other side's public value
	public static byte[] computeSharedSecret(KeyExchangeParams own, KeyExchangeParams other) throws Exception
	{
		KeyAgreement agreement = KeyAgreement.getInstance(own.curve == 5 ? "XDH" : "ECDH");
		agreement.init(own.privateKey);
		// For X25519 the other side's key is rebuilt from its rawPublicKey. For EC its
		// jdkPublicKey must already be set, for example by setPublicPoint.
		agreement.doPhase(own.curve == 5 ? other.x25519PublicKey() : other.jdkPublicKey, true);
		return agreement.generateSecret();
	}

	public static HashAlgorithm getDigest(String name) throws CryptoException
	{
		return new HashAlgorithm(name);
	}

	public static byte[] randomBytes(int count)
	{
		return Crypto.randomBytes(count);
	}

	public static boolean verifySignature(SignedHostKeyData caKey, byte[] signature, byte[] data, String hash)
	{
		// The CA key's modulus and exponent make a bare RSA public key for Crypto.verify.
		RsaKey key = new RsaKey();
		key.modulus = caKey.modulus;
		key.publicExponent = caKey.exponent;
		return Crypto.verify(key, signature, data, hash);
	}
}
