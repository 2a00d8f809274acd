/*
 * Adds to SshChannel the state such a channel needs: whether it is connected, the root of remote
 * paths, and the last error raised by incoming data. Subclasses parse the data in onPacketData and
 * do their work in processRequests.
 */
package CaltaRia;

/**
 * A channel that carries a length-framed sub-protocol such as SFTP. Its data does not go to the
 * transport's onChannelData: the transport hands it to handleRawData, and from there to
 * onPacketData. An error raised while the data is read waits in pendingError for the next
 * request.
 */
abstract class SshDataChannel extends SshChannel
{
	protected boolean dataChannel = false;
	protected boolean connected = false;
	// the root of remote paths
	protected String pathStyle = AlgorithmNames.PATH_SEPARATOR;
	protected BaseException pendingError;

	SshDataChannel(String label)
	{
		// Starts with no transport, so attach must run before anything that reaches the transport,
		// such as getEncoding, sendData or close.
		super(null, "session", label);
	}

	SshDataChannel(SshTransport transport, String channelType, String label)
	{
		super(transport, channelType, label);
		rawDataMode = true;
	}

	public void attach(SftpClient client)
	{
		transport = client;
		rawDataMode = true;
	}

	public SshTransport getChannel()
	{
		return transport;
	}

	public String getEncoding()
	{
		return transport.getEncoding();
	}

	public long getRemoteWindowSize()
	{
		return getRemoteWindow();
	}

	public void sendData(byte[] data, int offset, int length)
	{
		send(data, offset, length);
	}

	@Override
	public void handleRawData(ByteInput packet)
	{
		// Only a BaseException is caught, and a later error overwrites an earlier one; any other
		// exception goes on to the caller.
		try {
			onPacketData(packet);
		} catch (BaseException e) {
			pendingError = e;
		}
	}

	protected abstract void onPacketData(ByteInput packet);

	public abstract void processRequests();
}
