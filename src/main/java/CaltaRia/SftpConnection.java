/*
 * Declares the one call a channel makes to trace a packet it sends or receives.
 */
package CaltaRia;

/**
 * A transport that traces the SFTP packets of its channels, as SftpClient does.
 */
interface SftpConnection
{
	void tracePacket(ByteInput packet, boolean outgoing);
}
