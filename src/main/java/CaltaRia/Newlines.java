/*
 * Both fields point at the DefaultBytes arrays themselves, not at copies.
 */
package CaltaRia;

/**
 * DefaultBytes under the names SftpChannel uses.
 */
class Newlines
{
	public static final byte[] LOCAL_DEFAULT = DefaultBytes.LOCAL_EOL;
	public static final byte[] REMOTE_DEFAULT = DefaultBytes.SERVER_EOL;
}
