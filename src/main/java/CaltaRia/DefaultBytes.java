/*
 * Line-end bytes for ASCII transfers: a single line feed for the server and this system's own
 * separator.
 */
package CaltaRia;

/**
 * Default line ends of ASCII transfers: the server's (SFTP's "\n") and this machine's.
 */
class DefaultBytes
{
	public static final byte[] SERVER_EOL = {10};
	/**
	 * Encoded with the platform's default charset, so on Windows this is the two bytes 13, 10.
	 */
	public static final byte[] LOCAL_EOL = System.lineSeparator().getBytes();
}
