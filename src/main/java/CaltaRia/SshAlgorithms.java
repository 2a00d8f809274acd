/*
 * Supplies the algorithm names this SSH client offers, in preference order, and narrows any list
 * of names to the ones it knows. Each filter trims the entries of the given list and keeps those
 * that ByteArrays.contains finds in the matching known list, so the result follows the order of
 * the input, not the preference order. The FIPS key exchange list leaves out the curve25519 and
 * SHA-1 methods, and the host key filter accepts more names than the default host key list offers.
 */
package CaltaRia;

import java.util.Vector;

/**
 * Algorithm names (RFC 4253, 4344, 5647, 5656, 8268, 8731 and OpenSSH's own), the default
 * lists in order of preference, and the filters that drop names this client cannot run.
 */
class SshAlgorithms
{
	public static final String KEX_DH_GROUP1_SHA1 = "diffie-hellman-group1-sha1";
	public static final String KEX_DH_GROUP14_SHA1 = "diffie-hellman-group14-sha1";
	public static final String KEX_DH_GROUP14_SHA256 = "diffie-hellman-group14-sha256";
	public static final String KEX_DH_GROUP16_SHA512 = "diffie-hellman-group16-sha512";
	public static final String KEX_DH_GROUP18_SHA512 = "diffie-hellman-group18-sha512";
	public static final String GEX_SHA1 = "diffie-hellman-group-exchange-sha1";
	public static final String GEX_SHA256 = "diffie-hellman-group-exchange-sha256";

	public static final String[] DEFAULT_KEX_ALGORITHMS = {"curve25519-sha256", "curve25519-sha256@libssh.org",
			"ecdh-sha2-nistp256", "ecdh-sha2-nistp384", "ecdh-sha2-nistp521", GEX_SHA256, KEX_DH_GROUP16_SHA512,
			KEX_DH_GROUP18_SHA512, KEX_DH_GROUP14_SHA256, KEX_DH_GROUP14_SHA1, GEX_SHA1, KEX_DH_GROUP1_SHA1};
	public static final String[] DEFAULT_HOST_KEY_ALGORITHMS = {"ecdsa-sha2-nistp256", "ecdsa-sha2-nistp384",
			"ecdsa-sha2-nistp521", "ssh-rsa"};
	public static final String[] DEFAULT_CIPHERS = {"aes256-ctr", "aes192-ctr", "aes128-ctr", "aes256-gcm@openssh.com",
			"aes128-gcm@openssh.com", "chacha20-poly1305@openssh.com", "aes256-cbc", "aes192-cbc", "aes128-cbc"};
	public static final String[] DEFAULT_MACS = {"hmac-sha2-256-etm@openssh.com", "hmac-sha2-512-etm@openssh.com",
			"hmac-sha1-etm@openssh.com", "hmac-sha2-256", "hmac-sha2-512", "hmac-sha1", "hmac-sha1-96", "hmac-md5"};
	public static final String[] DEFAULT_COMPRESSION = {"none", "zlib@openssh.com", "zlib"};

	private static final String[] FIPS_KEX = {"ecdh-sha2-nistp256", "ecdh-sha2-nistp384", "ecdh-sha2-nistp521",
			GEX_SHA256, KEX_DH_GROUP14_SHA256, KEX_DH_GROUP16_SHA512, KEX_DH_GROUP18_SHA512};
	private static final String[] HOST_KEYS = {"ecdsa-sha2-nistp256", "ecdsa-sha2-nistp384", "ecdsa-sha2-nistp521",
			"ssh-ed25519", "ssh-rsa", "ssh-rsa-cert-v01@openssh.com", "x509v3-sign-rsa"};

	public static String[] filterKex(String[] names)
	{
		return keep(names, DEFAULT_KEX_ALGORITHMS);
	}

	public static String[] filterKexFips(String[] names)
	{
		return keep(names, FIPS_KEX);
	}

	public static String[] filterHostKeys(String[] names)
	{
		return keep(names, HOST_KEYS);
	}

	public static String[] filterCiphers(String[] names)
	{
		return keep(names, DEFAULT_CIPHERS);
	}

	public static String[] filterMacs(String[] names)
	{
		return keep(names, DEFAULT_MACS);
	}

	public static String[] filterCompression(String[] names)
	{
		return keep(names, DEFAULT_COMPRESSION);
	}

	// the names of the list that are known, in the list's order
	private static String[] keep(String[] names, String[] known)
	{
		// Entries are trimmed before the lookup and stored trimmed; a duplicate in names stays
		// duplicated, and a null entry throws at trim. With filterCiphers, {" aes128-ctr",
		// "3des-cbc", "aes256-ctr"} gives {"aes128-ctr", "aes256-ctr"}.
		Vector kept = new Vector();
		for (int i = 0; i < names.length; i++) {
			if (ByteArrays.contains(known, names[i].trim())) {
				kept.add(names[i].trim());
			}
		}
		return (String[]) kept.toArray(new String[kept.size()]);
	}

	public static boolean isGroupExchange(String kex)
	{
		// Only the two group-exchange names match; fixed groups such as
		// diffie-hellman-group14-sha1 do not, because their prefix differs.
		return kex.startsWith("diffie-hellman-group-exchange-");
	}

	public static boolean isEcdh(String kex)
	{
		// The curve25519 prefix covers both curve25519-sha256 and its @libssh.org name.
		return kex.startsWith("ecdh-sha2-") || kex.startsWith("curve25519-sha256");
	}
}
