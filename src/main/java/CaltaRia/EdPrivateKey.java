/*
 * Wraps a JDK Edwards-curve private key and passes every call to it, so callers get this type with
 * the wrapped key's behaviour.
 */
package CaltaRia;

import java.security.interfaces.EdECPrivateKey;
import java.security.spec.NamedParameterSpec;
import java.util.Optional;

/**
 * An Edwards private key as SshTransport takes it: the JDK's key, whose members it hands on.
 */
class EdPrivateKey implements EdECPrivateKey
{
	private final EdECPrivateKey key;

	EdPrivateKey(EdECPrivateKey key)
	{
		this.key = key;
	}

	/**
	 * The Optional is empty when the wrapped key does not expose its bytes.
	 */
	public Optional<byte[]> getBytes() { return key.getBytes(); }
	public NamedParameterSpec getParams() { return key.getParams(); }
	public String getAlgorithm() { return key.getAlgorithm(); }
	public String getFormat() { return key.getFormat(); }
	public byte[] getEncoded() { return key.getEncoded(); }
}
