/*
 * SSH algorithm helpers on top of SshAlgorithms: the remote path separator, a clamp on group sizes
 * and the GSS mechanism list.
 */
package CaltaRia;

class AlgorithmNames extends SshAlgorithms
{
	// remote (SFTP) paths
	public static final String PATH_SEPARATOR = "/";
	public static final String separator = PATH_SEPARATOR;

	// group sizes of RFC 4419: 1024 to 8192 bits
	public static int clampGroupBits(int bits)
	{
		// Example: 512 becomes 1024, 16384 becomes 8192, and 2048 stays as it is.
		return Math.max(1024, Math.min(8192, bits));
	}

	// flag 1: Kerberos V5 (RFC 4121)
	public static String[] getGssMechanisms(int flags)
	{
		// Returns a new one-element array whatever the flags.
		return new String[] {"1.2.840.113554.1.2.2"};
	}
}
