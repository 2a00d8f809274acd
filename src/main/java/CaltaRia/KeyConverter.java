/*
 * Wraps JDK key pairs in KeyExchangeParams and sets their curve number: EC keys by the field size
 * of their parameters, Edwards keys by the parameter name. Either key may be null, but not both,
 * since the parameters come from whichever key is present.
 */
package CaltaRia;

import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

class KeyConverter
{
	public static KeyExchangeParams fromEcKeys(ECPrivateKey privateKey, ECPublicKey publicKey)
	{
		KeyExchangeParams key = new KeyExchangeParams();
		java.security.spec.ECParameterSpec spec = privateKey != null ? privateKey.getParams() : publicKey.getParams();
		int bits = spec.getCurve().getField().getFieldSize();
		// Up to 256 bits gives 0, up to 384 gives 1, and anything larger gives 2; a 521-bit field
		// gives 2.
		key.curve = bits <= 256 ? 0 : bits <= 384 ? 1 : 2;
		key.privateKey = privateKey;
		key.jdkPublicKey = publicKey;
		return key;
	}

	public static KeyExchangeParams fromEdKeys(EdPrivateKey privateKey, EdPublicKey publicKey)
	{
		KeyExchangeParams key = new KeyExchangeParams();
		String name = ((java.security.spec.NamedParameterSpec) (privateKey != null ? privateKey.getParams() : publicKey.getParams())).getName();
		key.curve = name.equalsIgnoreCase("Ed25519") ? 3 : 4;
		if (publicKey != null) {
			// the raw key as SSH sends it closes the X.509 encoding (RFC 8410)
			byte[] encoded = publicKey.getEncoded();
			// Keeps the last 32 bytes of the encoding for Ed25519 and the last 57 for any other
			// name.
			key.publicKey = Util.copyOf(encoded, encoded.length - (key.curve == 3 ? 32 : 57), key.curve == 3 ? 32 : 57);
		}
		key.privateKey = privateKey;
		key.jdkPublicKey = publicKey;
		return key;
	}
}
