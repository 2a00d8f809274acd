/*
 * Wraps a JDK Edwards-curve public key and passes every call to it, so callers get this type with
 * the wrapped key's behaviour.
 */
package CaltaRia;

import java.security.interfaces.EdECPublicKey;
import java.security.spec.EdECPoint;
import java.security.spec.NamedParameterSpec;

/**
 * An Edwards public key as SshTransport takes it: the JDK's key, whose members it hands on.
 */
class EdPublicKey implements EdECPublicKey
{
	private final EdECPublicKey key;

	EdPublicKey(EdECPublicKey key)
	{
		this.key = key;
	}

	/**
	 * The point as the wrapped key gives it.
	 */
	public EdECPoint getPoint() { return key.getPoint(); }
	public NamedParameterSpec getParams() { return key.getParams(); }
	public String getAlgorithm() { return key.getAlgorithm(); }
	public String getFormat() { return key.getFormat(); }
	public byte[] getEncoded() { return key.getEncoded(); }
}
