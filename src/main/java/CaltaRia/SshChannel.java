/*
 * Tracks both sides' channel ids, windows and packet limits, and sends EOF and close through the
 * shared SshTransport. localWindow counts what this side still accepts and remoteWindow what the
 * peer still accepts; callers grow and shrink them as data and window adjustments pass. Data that
 * cannot go out yet waits in pendingData, with sentOffset marking progress, and a nonzero
 * blockFlags makes isWritable false. SshDataChannel overrides handleRawData and sets rawDataMode.
 */
package CaltaRia;

/**
 * One SSH channel (RFC 4254 section 5): the local and remote ids, both flow-control windows,
 * data that waits for window space, the idle deadline, EOF and close.
 */
public class SshChannel
{
	protected SshTransport transport;
	private String channelType;
	private String id;
	private int localChannelId;
	private int localWindow;
	private int localMaxPacket;
	private int remoteChannelId;
	/**
	 * A long, since the peer's window is an unsigned 32-bit count that can exceed
	 * Integer.MAX_VALUE.
	 */
	private long remoteWindow;
	private int remoteMaxPacket;
	private byte[] pendingData = Buffers.EMPTY;
	private int sentOffset = 0;
	private int blockFlags = 0;
	private boolean eofSent = false;
	private boolean closed = false;
	private boolean acceptData = true;
	private int idleTimeout = 0;
	private long idleDeadline = 0L;
	public boolean rawDataMode = false;

	public SshChannel(SshTransport transport, String channelType, String id)
	{
		this.transport = transport;
		this.channelType = channelType;
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public String getChannelTag()
	{
		return id;
	}

	public int getChannelId()
	{
		return localChannelId;
	}

	public int getLocalChannelId()
	{
		return localChannelId;
	}

	public int getRemoteChannelId()
	{
		return remoteChannelId;
	}

	public String getChannelType()
	{
		return channelType;
	}

	public void setLocalParams(int channelId, int window, int maxPacket)
	{
		localChannelId = channelId;
		localWindow = window;
		localMaxPacket = maxPacket;
	}

	public void setRemoteParams(int channelId, long window, int maxPacket)
	{
		remoteChannelId = channelId;
		remoteWindow = window;
		remoteMaxPacket = maxPacket;
	}

	public int getLocalWindow()
	{
		return localWindow;
	}

	public void addLocalWindow(int count)
	{
		localWindow += count;
	}

	public void consumeLocalWindow(int count)
	{
		localWindow -= count;
	}

	public int getLocalMaxPacket()
	{
		return localMaxPacket;
	}

	public long getRemoteWindow()
	{
		return remoteWindow;
	}

	public void addRemoteWindow(int count)
	{
		// The count is read as unsigned, so an adjustment that arrives as -1 adds 4294967295
		// instead of shrinking the window.
		remoteWindow += count & 0xffffffffL;
	}

	public void consumeRemoteWindow(int count)
	{
		remoteWindow -= count;
	}

	// The next piece that the remote window and both packet limits allow
	public int nextChunkSize(int wanted, int maxPacket)
	{
		// The result never exceeds wanted, so it fits the int cast: with wanted 50000, a window of
		// 32768, a peer limit of 32768 and maxPacket 16384, the piece is 16384, and an empty
		// window gives 0.
		return (int) Math.min(Math.min(wanted, remoteWindow), Math.min(remoteMaxPacket, maxPacket));
	}

	public byte[] getPendingData()
	{
		return pendingData;
	}

	public void setPendingData(byte[] data, int offset, int length)
	{
		pendingData = Util.copyOf(data, offset, length);
	}

	public int getSentOffset()
	{
		return sentOffset;
	}

	public void setSentOffset(int sentOffset)
	{
		this.sentOffset = sentOffset;
	}

	public int getBlockFlags()
	{
		return blockFlags;
	}

	public void setBlockFlags(int blockFlags)
	{
		this.blockFlags = blockFlags;
	}

	public boolean isWritable()
	{
		// A nonzero blockFlags value and a closed channel each make the channel unwritable.
		return blockFlags == 0 && !closed;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void sendEof()
	{
		// Sends at most once, never after close, and only while the transport is connected; the
		// message carries only the peer's channel id.
		if (!eofSent && !closed && transport.isConnected()) {
			// Set before sending, so a second call during or after the send does nothing.
			eofSent = true;
			ByteInput packet = SshTransport.createPacket((byte) 96);
			packet.writeInt(remoteChannelId);
			transport.sendPacket(packet);
		}
	}

	public void close()
	{
		if (!closed) {
			// Marked closed even when the transport is disconnected, so no close message is sent
			// later and sendEof does nothing from then on.
			closed = true;
			if (transport.isConnected()) {
				ByteInput packet = SshTransport.createPacket((byte) 97);
				packet.writeInt(remoteChannelId);
				transport.sendPacket(packet);
			}
		}
	}

	// waits for window space as needed
	public void send(byte[] data, int offset, int length)
	{
		// Flow control and any waiting are left to the transport, which is passed this channel
		// along with the data.
		transport.sendChannelDataBlocking(this, data, offset, length);
	}

	public long getWindowSize()
	{
		return remoteWindow;
	}

	public void sendReply(ByteInput packet)
	{
		transport.sendPacket(packet);
	}

	public int getReadBufferSize()
	{
		return 0;
	}

	public void queueData(byte[] data) {}

	public void handleRawData(ByteInput packet) {}

	public boolean isAcceptData()
	{
		return acceptData;
	}

	public void setAcceptData(boolean acceptData)
	{
		this.acceptData = acceptData;
	}

	public int getIdleTimeout()
	{
		return idleTimeout;
	}

	public void setIdleTimeout(int idleTimeout)
	{
		this.idleTimeout = idleTimeout;
	}

	public long getIdleDeadline()
	{
		return idleDeadline;
	}

	public void setIdleDeadline(long idleDeadline)
	{
		this.idleDeadline = idleDeadline;
	}
}
