/*
 * Derives the sizes from name patterns, checked in order, so a GCM name gets a 12-byte IV before
 * the general aes rule applies.
 */
package CaltaRia;

/**
 * Key, IV and MAC key sizes in bytes by SSH algorithm name.
 */
class CipherInfo
{
	public static int keyLength(String cipher)
	{
		if (cipher.equals("chacha20-poly1305@openssh.com")) {
			return 64;
		}
		if (cipher.startsWith("aes")) {
			// Reads the three digits after "aes", so "aes256-ctr" gives 256 / 8 = 32.
			return Integer.parseInt(cipher.substring(3, 6)) / 8;
		}
		return cipher.equals("none") ? 0 : 16;
	}

	public static int ivLength(String cipher)
	{
		if (cipher.endsWith("-gcm@openssh.com")) {
			return 12;
		}
		return cipher.startsWith("aes") ? 16 : 0;
	}

	// bugCompatible: the old 16-byte key of hmac-sha1
	public static int macKeyLength(String mac, boolean bugCompatible)
	{
		if (mac.startsWith("hmac-sha2-512")) {
			return 64;
		}
		if (mac.startsWith("hmac-sha2-256")) {
			return 32;
		}
		if (mac.startsWith("hmac-sha1")) {
			return bugCompatible ? 16 : 20;
		}
		return mac.equals("none") ? 0 : 16;
	}
}
