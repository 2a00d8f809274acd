/*
 * Maps a name to a JDK MessageDigest; update and digest pass straight through to it.
 */
package CaltaRia;

import java.security.MessageDigest;

/**
 * A digest chosen by its SFTP name: sha1, sha224, sha256, sha384, sha512 or md5.
 */
class NamedDigest
{
	private MessageDigest digest;

	public NamedDigest(String algorithm) throws Exception
	{
		String name = algorithm.toUpperCase();
		// Names that start with SHA get a hyphen after SHA: sha256 becomes SHA-256, and md5 stays
		// MD5.
		digest = MessageDigest.getInstance(name.startsWith("SHA") ? "SHA-" + name.substring(3) : name);
	}

	public void update(byte[] data, int offset, int length)
	{
		digest.update(data, offset, length);
	}

	public byte[] digest()
	{
		return digest.digest();
	}
}
