/*
 * Base for an EC private key built from numbers. A subclass fills parameters, privateValue and
 * publicKey, then calls initialize to make the JDK private key. parametersFor finds curve
 * parameters by name or OID, parameterId maps parameters back to one of the curves in
 * EcUtil.CURVES, and decodePublicKey builds a public key from an uncompressed point.
 */
package CaltaRia;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;

/**
 * An EC private key as its numbers: the curve parameters, the private value and the public key;
 * initialize makes the JDK private key from them.
 */
abstract class EcKeyBase
{
	protected ECParameterSpec parameters;
	protected BigInteger privateValue;
	protected ECPublicKey publicKey;
	protected ECPrivateKey privateKey;

	// by OID or standard name
	protected ECParameterSpec parametersFor(String curve)
	{
		try {
			AlgorithmParameters named = AlgorithmParameters.getInstance("EC");
			// Any failure, such as an unknown curve name, becomes error 446.
			named.init(new ECGenParameterSpec(curve));
			return named.getParameterSpec(ECParameterSpec.class);
		} catch (Exception e) {
			throw new ExceptionFormatter(446, "Unsupported curve: " + curve);
		}
	}

	// the OID of the named curve with these parameters
	protected static Object parameterId(ECParameterSpec spec)
	{
		for (int i = 0; i < EcUtil.CURVES.length; i++) {
			// An EcKeyDecoder instance is made only to call parametersFor, which needs an
			// instance.
			ECParameterSpec named = ((EcKeyBase) new EcKeyDecoder()).parametersFor(EcUtil.CURVES[i][0]);
			// Curves are told apart by order and generator only; with no match among the listed
			// curves the result is null.
			if (named.getOrder().equals(spec.getOrder()) && named.getGenerator().equals(spec.getGenerator())) {
				return EcUtil.CURVES[i][0];
			}
		}
		return null;
	}

	protected ECPublicKey decodePublicKey(byte[] point, String curve)
	{
		// The key's own parameters win; the curve name is used only when they are not set.
		ECParameterSpec spec = parameters != null ? parameters : parametersFor(curve);
		// An uncompressed P-256 point of 65 bytes gives (65 - 1) / 2 = 32 bytes for each
		// coordinate.
		int size = (point.length - 1) / 2;
		byte[] x = new byte[size];
		byte[] y = new byte[size];
		EcUtil.splitPoint(point, x, y);
		try {
			return (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(new BigInteger(1, x), new BigInteger(1, y)), spec));
		} catch (Exception e) {
			throw new ExceptionFormatter(446, "Invalid EC public key: " + e.getMessage());
		}
	}

	// the key is not encrypted, so the password is not used
	protected void initialize(String password)
	{
		try {
			// parameters and privateValue must be set before this call.
			privateKey = (ECPrivateKey) KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(privateValue, parameters));
		} catch (Exception e) {
			throw new ExceptionFormatter(446, "Invalid EC private key: " + e.getMessage());
		}
	}
}
