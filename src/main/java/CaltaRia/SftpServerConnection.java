/*
 * Serves SFTP over an SSH transport whose key exchange hooks do nothing. Each channel a client
 * opens becomes an SftpChannel, which calls the abstract on... methods for the requests it
 * receives. Those methods report results through one-element arrays, with the status code in
 * status[0] and a new handle in handle[0]. The remaining channel callbacks are empty, except that
 * only session channels are accepted and algorithms are chosen by findFirstMatch.
 */
package CaltaRia;

import java.math.BigInteger;

/**
 * The server end of SFTP channels: an SftpChannel made on this connection answers the requests
 * that arrive on it by calling these methods, which serve the files. Each reports its SFTP status
 * code in status[0] (0 when it succeeded). The connection itself does not negotiate keys: its
 * channels get their packets through handleRawData and send their answers through
 * sendChannelDataBlocking.
 */
public abstract class SftpServerConnection extends SshTransport
{
	public SftpServerConnection(Object owner, Object options)
	{
		super(owner, options);
	}

	/**
	 * An implementation returns the new handle in handle[0] and its status in status[0].
	 */
	public abstract void onOpen(String path, int desiredAccess, int openFlags, ArchiveEntry attributes, String[] handle, int[] status);

	/** Fills data from offset and returns the number of bytes read; status 1 at the end of the file. */
	public abstract int onRead(String handle, long offset, int size, byte[] data, int[] status);

	public abstract void onWrite(String handle, byte[] data, long offset, int[] status);

	public abstract void onClose(String handle, int[] status);

	public abstract void onStat(String path, boolean isHandle, int flags, ArchiveEntry attributes, int[] status);

	public abstract void onSetStat(String path, boolean isHandle, ArchiveEntry attributes, int[] status);

	public abstract void onOpenDirectory(String path, String[] handle, int[] status);

	public abstract void onRemove(String path, int[] status);

	public abstract void onRemoveDirectory(String path, int[] status);

	public abstract void onMakeDirectory(String path, ArchiveEntry attributes, int[] status);

	public abstract void onRename(String oldPath, String newPath, int flags, int[] status);

	// a session channel that a client opens here carries SFTP: its packets go to SftpChannel's dispatch
	@Override
	protected SshChannel newChannel(SshTransport transport, String type, String id)
	{
		// Every new channel is an SftpChannel whatever its type, while onChannelOpenRequest
		// accepts only the type session.
		return new SftpChannel(transport, type, id);
	}

	public void tracePacket(ByteInput packet, boolean outgoing)
	{
		// Nothing is traced below log level 2. At level 2, formatPacket gets false as its third
		// argument, and from level 3 it gets true; isLogSftpFileData is passed as the fourth
		// argument.
		if (getLogLevel() > 1) {
			logAt(getLogLevel(), SftpClient.formatPacket(packet, outgoing, getLogLevel() > 2, isLogSftpFileData()), "Info");
		}
	}

	/**
	 * These key exchange overrides are empty, so this class keeps no key state of its own.
	 */
	public void setLocalPublicValue(BigInteger value) {}
	public void setLocalVersionString(String version) {}
	public void setRemoteVersionString(String version) {}
	public void setLocalKexInit(byte[] payload) {}
	public void setRemoteKexInit(byte[] payload) {}
	public void prepareExchangeHash() {}
	protected void activateOutgoingKeys() {}
	protected void activateIncomingKeys() {}
	protected String chooseAlgorithm(String[] local, String[] remote) { return findFirstMatch(local, remote); }
	protected void onChannelClosed(SshChannel channel) {}
	protected void onChannelData(SshChannel channel, ByteInput packet) {}
	/**
	 * accepted[0] is set by an exact, case-sensitive match of the type against "session", and
	 * extraData is not read.
	 */
	protected void onChannelOpenRequest(String channelId, String type, byte[] extraData, boolean[] accepted) { accepted[0] = type.equals("session"); }
	protected void onChannelOpened(SshChannel channel) {}
	protected void onChannelRequest(SshChannel channel, String request, ByteInput packet, boolean[] accepted) {}
	protected void onChannelRequestAccepted(SshChannel channel, String request, ByteInput packet) {}
	protected void onLogMessage(String message) {}
}
