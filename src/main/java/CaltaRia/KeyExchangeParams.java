/*
 * Holds one side's key for EC, Edwards or X25519 key exchange and converts the public value
 * between JDK key objects and the bytes SSH carries. EC points pass through encodePoint and
 * setPublicPoint, with padTo fixing each coordinate to the field size. X25519 values are reversed
 * between the little-endian raw bytes and the JDK's unsigned big number. Curve numbers 3 and 4 are
 * Edwards and 5 is X25519; EcCurves supplies field sizes and JDK names for the rest.
 */
package CaltaRia;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.XECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPublicKeySpec;

/**
 * An EC, Edwards or X25519 key (curve numbers of EcCurves): the JDK keys, and the public value as
 * SSH sends it: the point 04||X||Y for ECDSA/ECDH, the raw 32 little-endian bytes for X25519
 * (rawPublicKey) and Edwards keys (publicKey).
 */
class KeyExchangeParams
{
	public int curve;
	public byte[] rawPublicKey;
	public byte[] publicKey;
	PrivateKey privateKey;
	PublicKey jdkPublicKey;

	public boolean isEdwards()
	{
		return curve == 3 || curve == 4;
	}

	public int getFieldSize()
	{
		return EcCurves.fieldSize(curve);
	}

	public byte[] encodePoint(boolean compressed)
	{
		ECPoint point = ((ECPublicKey) jdkPublicKey).getW();
		// One tag byte and two coordinates, so 65 bytes for a 32-byte field.
		byte[] encoded = new byte[1 + 2 * getFieldSize()];
		encoded[0] = 4;
		// padTo drops the sign byte BigInteger may add (33 bytes for a 32-byte coordinate whose
		// top bit is set) and left-pads short values with zeros.
		System.arraycopy(padTo(point.getAffineX().toByteArray(), getFieldSize()), 0, encoded, 1, getFieldSize());
		System.arraycopy(padTo(point.getAffineY().toByteArray(), getFieldSize()), 0, encoded, 1 + getFieldSize(), getFieldSize());
		return encoded;
	}

	public byte[] getPublicPoint(boolean compressed)
	{
		return encodePoint(compressed);
	}

	public void setPublicPoint(byte[] point)
	{
		// The tag byte is skipped and the rest is halved, so a 65-byte point gives 32-byte
		// coordinates.
		int size = (point.length - 1) / 2;
		ECPoint w = new ECPoint(new BigInteger(1, Util.copyOf(point, 1, size)), new BigInteger(1, Util.copyOf(point, 1 + size, size)));
		try {
			jdkPublicKey = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, parameters(curve)));
		} catch (Exception e) {
			// Parsing failures and curve lookup failures both end here.
			throw new BaseException(e, 1038, "Invalid EC public key: " + e.getMessage());
		}
	}

	// X25519: the JDK key from rawPublicKey, or rawPublicKey from the JDK key
	PublicKey x25519PublicKey() throws Exception
	{
		byte[] u = new byte[32];
		for (int i = 0; i < 32; i++) {
			// Reverses the byte order: SSH sends u little-endian, while BigInteger reads
			// big-endian.
			u[i] = rawPublicKey[31 - i];
		}
		return KeyFactory.getInstance("XDH").generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, new BigInteger(1, u)));
	}

	void setX25519PublicKey(XECPublicKey key)
	{
		// The padding to 32 bytes happens before reversing, so a small u gets trailing zeros in
		// rawPublicKey.
		byte[] u = padTo(key.getU().toByteArray(), 32);
		rawPublicKey = new byte[32];
		for (int i = 0; i < 32; i++) {
			rawPublicKey[i] = u[31 - i];
		}
	}

	static ECParameterSpec parameters(int curve) throws Exception
	{
		AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
		parameters.init(new ECGenParameterSpec(EcCurves.jdkName(curve)));
		return parameters.getParameterSpec(ECParameterSpec.class);
	}

	// an unsigned number in exactly size bytes (leading zeros added or dropped)
	public static byte[] padTo(byte[] value, int size)
	{
		byte[] padded = new byte[size];
		int count = Math.min(size, value.length);
		// Copies the last count bytes right-aligned. A 33-byte value padded to 32 loses its first
		// byte, and a 31-byte value gets one leading zero.
		System.arraycopy(value, value.length - count, padded, size - count, count);
		return padded;
	}
}
