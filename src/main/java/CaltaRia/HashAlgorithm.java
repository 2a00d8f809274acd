package CaltaRia;

import java.security.MessageDigest;

/**
 * One-shot hash by name (SHA1, SHA256, SHA384, SHA512, MD5). SHA1 runs through Sha1Digest.
 */
class HashAlgorithm
{
	private String name;

	public HashAlgorithm(String name) throws CryptoException
	{
		this.name = name.toUpperCase().replace("-", "");
		digest(Buffers.EMPTY);
	}

	public byte[] digest(byte[] data) throws CryptoException
	{
		if (name.equals("SHA1")) {
			Sha1Digest sha1 = new Sha1Digest();
			sha1.update(data, 0, data.length);
			return sha1.getDigestBytes();
		}
		try {
			return MessageDigest.getInstance(name.startsWith("SHA") ? "SHA-" + name.substring(3) : name).digest(data);
		} catch (Exception e) {
			throw new CryptoException("Unsupported hash algorithm: " + name);
		}
	}
}
