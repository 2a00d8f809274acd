/*
 * Speaks SFTP over one SSH data channel, either as a client that queues and drives file operations
 * or as a server that answers a peer through SftpServerConnection callbacks. Public operations
 * build an SftpRequest from the channel's settings and either block in executeRequest or stay
 * queued under a returned tag. onPacketData rebuilds whole packets from channel bytes.
 * processRequests hands each reply to the request with the same id and steps every request's state
 * machine, which sends through sendPacket and validates through checkResponse. The queues, id
 * counter and handle cache are shared under the transport's lock, and openSubsystem must finish
 * the version exchange before any request is sent.
 */
package CaltaRia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Every request state machine here uses one numbering: 0 is a fresh request, 11 means finished and
 * about to report, and 99 means done and removed from pendingRequests. The numbers in between mark
 * a packet just sent or a reply being awaited, and executeRequest loops until a request reaches
 * 99.
 */
public class SftpChannel extends SshDataChannel {

    /**
     * True when this side numbers its requests and waits for replies. False when the transport is
     * a server connection; then sendPacket leaves ids alone and onPacketData dispatches each
     * packet as soon as it is complete.
     */
    private boolean clientMode = true;
    /**
     * Set through setTextMode and copied into each request. There it becomes the overwrite
     * argument of open requests and decides in processDownload whether an existing local file may
     * be replaced.
     */
    private boolean overwrite = false;
    /**
     * Set through setPreserveTimes; every normalizePath and combinePath call receives it, so it
     * changes how remote paths are recognised and joined.
     */
    private boolean pathMode = false;
    /**
     * Version agreed in openSubsystem as the lower of maxProtocolVersion and the server's. It
     * stays 0 before that, and many packets add or drop fields based on it.
     */
    private int protocolVersion = 0;
    private int maxProtocolVersion = 3;
    /**
     * Set through setFilePermissions; a value of 1 makes processDownload translate remote newlines
     * into local ones when the two differ.
     */
    private int transferMode = 0;
    /**
     * Chunk size for reads and writes, kept between 4096 and 131072 by setBufferSize. In server
     * mode it also caps the size a client may request in handleRead.
     */
    private int bufferSize = 0;
    /**
     * Newline bytes of this side, set by setClientId and setClientIdBytes; text-mode transfers
     * translate between these and remoteNewline.
     */
    private byte[] localNewline = Newlines.LOCAL_DEFAULT;
    /**
     * Newline bytes of the peer; for versions above 3, openSubsystem replaces them with the value
     * of the server's "newline" extension.
     */
    private byte[] remoteNewline = Newlines.REMOTE_DEFAULT;
    /**
     * Reentrancy guard for processRequests; a second caller that finds it set waits briefly on the
     * lock and returns instead of processing.
     */
    private boolean processing = false;
    /**
     * Last client request id handed out. sendPacket increments it before stamping each non-init
     * packet, so the first id is 1.
     */
    private int lastRequestId = 0;

    /**
     * Requests in flight. addPendingRequest inserts at index 0, so the newest sits first and
     * processRequests walks from the end to serve the oldest first.
     */
    private Vector pendingRequests = new Vector<>();

    /**
     * Complete packets waiting to be handled, oldest at index 0. onPacketData fills it;
     * processRequests, dispatchIncomingPackets or openSubsystem drain it.
     */
    private Vector incomingPackets = new Vector<>();
    /**
     * Monitor shared with the transport. It guards the queues and is notified after every send, so
     * a processRequests call waiting on it can retry.
     */
    private Object lock = null;
    /**
     * Milliseconds added to the current time whenever a cache entry is stored or read, so each use
     * pushes the entry's expiry forward.
     */
    private int cacheTimeoutMs = 5000;
    /**
     * Earliest time at which evictExpiredCache scans again, unless the cache has grown to 500
     * entries first.
     */
    private long cacheExpiry = 0L;
    /**
     * Open remote handles kept for reuse, keyed by the path followed by the text of the attrsOnly
     * flag; for example "/d/f.txt" with true gives "/d/f.txttrue".
     */
    private Hashtable cache = new Hashtable<>();
    /**
     * 0 while collecting the 4-byte length prefix, 1 while collecting the payload that the prefix
     * announced.
     */
    private int readState = 0;
    /**
     * Holds the length prefix as it arrives. lengthBufPos counts how many of its 4 bytes are
     * present, so a prefix split across two channel reads is still assembled.
     */
    private byte[] lengthBuf = null;
    private int lengthBufPos = 0;
    private int payloadLength = 0;
    /**
     * Payload being assembled. It is reused for every packet and grown by ensurePayloadCapacity
     * when a packet is larger than it.
     */
    private byte[] payloadBuf = null;
    private int payloadPos = 0;
    /**
     * Set while dispatchIncomingPackets runs, so a second call, nested or from another thread,
     * returns at once instead of handling packets out of order.
     */
    private boolean draining = false;
    /**
     * Version agreed with a client in handleInit when this side serves; it decides which optional
     * fields the server-side handlers read and write.
     */
    private int serverProtocolVersion;
    /**
     * Written after the message text in every status reply built by sendStatus.
     */
    private String languageTag = "";
    private SftpServerConnection server = null;
    private SftpComponent events = null;
    private boolean autoCreateDirs = false;
    private boolean preserveTimestamps = false;
    private boolean followSymlinks = false;
    private boolean resolveInitialPath = true;
    private boolean verifyTransfers = true;
    /**
     * Copied into requests. processCanonicalize sends it as a control byte only when it is 2 or 3,
     * so the default 1 sends a plain path request.
     */
    private int realPathControl = 1;
    /**
     * Copied into uploads, where it starts the DateFormatter timer that keeps an autoCreateDirs
     * upload polling its source.
     */
    private int queueDepth = 1;
    /**
     * Upper bound on the read or write requests that one download or upload keeps outstanding at
     * once.
     */
    private int maxPendingRequests = 8;
    /**
     * Offset a transfer starts from. processDownload and processUpload reset it to 0 once the
     * request holds its own copy, so a value applies to a single transfer.
     */
    private long startByte = 0L;
    /**
     * When positive, processDownload stops after this many bytes, trimming the chunk that crosses
     * the limit.
     */
    private long byteLimit = 0L;
    /**
     * Filled by processDiskSpace from the server's reply, and set to 0 when a query fails.
     */
    private long availableBytes = 0L;
    private long totalBytes = 0L;
    private String remotePath = "";
    private String remoteFileName = "";
    private String localFile = "";
    private String fileFilter = "";
    private String dateFormat = "";
    private String execCommand = "";
    /**
     * When not null, getFileAttributes returns it without sending a request; setRemoteFileName and
     * clearCachedAttributes drop it.
     */
    private ArchiveEntry cachedAttributes = null;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    /**
     * Set only around the fireDirectoryEntry call of a listing and cleared right after it.
     */
    private ArchiveEntry currentEntryAttributes = null;
    /**
     * Handle opened by openDirectory; closeHandle closes it and then clears it.
     */
    private byte[] directoryHandle = null;
    /**
     * Milliseconds between two cache eviction scans; evictExpiredCache adds it to the current time
     * when setting cacheExpiry.
     */
    private int cacheLifetimeMs = 2000;

    /**
     * Client-mode channel not yet tied to a transport. The lock stays null until attach supplies
     * one, and the remote path starts as "." so the first canonicalization resolves the server's
     * current directory.
     */
    SftpChannel(String label)
    {
        super(label);

        this.pendingRequests.clear();
        this.incomingPackets.clear();
        this.cache.clear();

        this.dataChannel = true;
        this.lengthBuf = new byte[4];
        // setBufferSize also allocates the 32768-byte payload buffer used by onPacketData.
        this.setBufferSize(32768);
        this.clientMode = true;
        this.remotePath = ".";
    }

    /**
     * Channel bound to an existing transport. The transport's own type decides the role: a
     * SftpServerConnection makes this a server-side channel with callbacks, and a SftpComponent
     * becomes the event sink. bufferSize stays 0 and payloadBuf null here; ensurePayloadCapacity
     * allocates on the first packet, and handleRead skips its size cap while bufferSize is 0.
     */
    SftpChannel(SshTransport channel, String channelType,
    					String label)
    {
        super(channel,channelType,label);

        this.pendingRequests.clear();
        this.incomingPackets.clear();
        this.cache.clear();

        this.dataChannel = true;
        this.lengthBuf = new byte[4];
        // Sharing the transport's monitor makes its event processing and this channel's queue
        // access exclude each other.
        this.lock = channel.lock;
        this.clientMode = !(channel instanceof SftpServerConnection);
        if (channel instanceof SftpComponent) this.events = (SftpComponent)channel;
        if (channel instanceof SftpServerConnection) this.server = (SftpServerConnection)channel;
    }

    /**
     * The value lands in overwrite, which open requests and processDownload read.
     */
    public void setTextMode(boolean value)
    {
        this.overwrite = value;
    }

    /**
     * The value lands in pathMode, the flag passed to every path join and normalize call.
     */
    public void setPreserveTimes(boolean value)
    {
        this.pathMode = value;
    }

    public void setMaxProtocolVersion(int value)
    {
        this.maxProtocolVersion = value;
    }

    /**
     * The value lands in transferMode; 1 turns on newline translation for downloads.
     */
    public void setFilePermissions(int value)
    {
        this.transferMode = value;
    }

    /**
     * Clamps the value to 4096..131072 and sizes the payload buffer 256 bytes larger, but never
     * under 32768. A value of 1000 gives a 4096 chunk and a 32768 buffer; 100000 gives a 100000
     * chunk and a 100256 buffer.
     */
    public void setBufferSize(int value)
    {
        this.bufferSize = Math.max(4096,Math.min(value,131072));
        this.payloadBuf = new byte[Math.max(this.bufferSize + 256,32768)];
    }

    /**
     * Sets the local newline bytes used by text-mode transfers.
     */
    public void setClientIdBytes(byte[] value)
    {
        this.localNewline = value;
    }

    /**
     * Parses the text into the local newline bytes; getClientId formats them back.
     */
    public void setClientId(String value)
    {
        this.localNewline = ByteArrays.parseBytes(value);
    }

    /**
     * Parses the text into the peer's newline bytes, which openSubsystem may later replace with
     * the server's own.
     */
    public void setServerId(String value)
    {
        this.remoteNewline = ByteArrays.parseBytes(value);
    }

    public void setRemotePath(String value)
    {
        this.remotePath = value;
    }

    /**
     * A new name drops cachedAttributes, so getFileAttributes asks the server again.
     */
    public void setRemoteFileName(String value)
    {
        this.remoteFileName = value;
        this.cachedAttributes = null;
    }

    public void setExecCommand(String value)
    {
        this.execCommand = value;
    }

    public void setAutoCreateDirs(boolean value)
    {
        this.autoCreateDirs = value;
    }

    public void setPreserveTimestamps(boolean value)
    {
        this.preserveTimestamps = value;
    }

    public void setFollowSymlinks(boolean value)
    {
        this.followSymlinks = value;
    }

    public void setResolveInitialPath(boolean value)
    {
        this.resolveInitialPath = value;
    }

    /**
     * Copied into requests as caseSensitive, the flag the listing filter passes to
     * WildcardMatcher.
     */
    public void setVerifyTransfers(boolean value)
    {
        this.verifyTransfers = value;
    }

    public void setFileFilter(String value)
    {
        this.fileFilter = value;
    }

    public void setDateFormat(String value)
    {
        this.dateFormat = value;
    }

    public void setMaxPendingRequests(int value)
    {
        this.maxPendingRequests = value;
    }

    public void setByteLimit(long value)
    {
        this.byteLimit = value;
    }

    public void setQueueDepth(int value)
    {
        this.queueDepth = value;
    }

    public void setCacheLifetimeMs(int value)
    {
        this.cacheLifetimeMs = value;
    }

    public boolean isPreserveTimes()
    {
        return this.pathMode;
    }

    public String getRemotePath()
    {
        return this.remotePath;
    }

    public String getRemoteFileName()
    {
        return this.remoteFileName;
    }

    public boolean isAutoCreateDirs()
    {
        return this.autoCreateDirs;
    }

    public boolean isPreserveTimestamps()
    {
        return this.preserveTimestamps;
    }

    public boolean isFollowSymlinks()
    {
        return this.followSymlinks;
    }

    public boolean isResolveInitialPath()
    {
        return this.resolveInitialPath;
    }

    public boolean isVerifyTransfers()
    {
        return this.verifyTransfers;
    }

    public String getClientId()
    {
        return ByteArrays.formatBytes(this.localNewline);
    }

    public String getServerId()
    {
        return ByteArrays.formatBytes(this.remoteNewline);
    }

    public String getFileFilter()
    {
        return this.fileFilter;
    }

    public String getDateFormat()
    {
        return this.dateFormat;
    }

    public String getExecCommand()
    {
        return this.execCommand;
    }

    public int getFilePermissions()
    {
        return this.transferMode;
    }

    public int getMaxPendingRequests()
    {
        return this.maxPendingRequests;
    }

    public long getByteLimit()
    {
        return this.byteLimit;
    }

    public long getAvailableBytes()
    {
        return this.availableBytes;
    }

    public long getTotalBytes()
    {
        return this.totalBytes;
    }

    public int getQueueDepth()
    {
        return this.queueDepth;
    }

    public int getBufferSize()
    {
        return this.bufferSize;
    }

    public int getMaxProtocolVersion()
    {
        return this.maxProtocolVersion;
    }

    public int getProtocolVersion()
    {
        return this.protocolVersion;
    }

    /**
     * Returns the packet reader to its start state, dropping any partial packet. It then
     * reallocates the payload buffer through setBufferSize, which also resets bufferSize to 32768.
     */
    public void resetBuffers()
    {
        this.readState = 0;
        this.lengthBuf = new byte[4];
        this.lengthBufPos = 0;
        this.payloadLength = 0;
        this.payloadBuf = null;
        this.setBufferSize(32768);
    }

    public void clearCachedAttributes()
    {
        this.cachedAttributes = null;
    }

    /**
     * Appends under the lock because onPacketData and the drain loops can touch the queue from
     * different calls.
     */
    public void queueIncomingPacket(ByteInput packet)
    {
        synchronized (this.lock)
        {
            this.incomingPackets.addElement(packet);
        }
    }

    /**
     * Closes a cached handle for the path. The entry stored with attrsOnly true is tried first,
     * then the false one; the first one found is removed and a close packet is sent for its
     * handle. An empty cache returns before any lookup.
     */
    public void invalidateCache(String path)
    {
        if (this.cache.size() == 0) return;
        boolean cacheKey = true;
        byte[] handleBuf = this.getCache(path,cacheKey);
        if (handleBuf == null)
        {
            cacheKey = false;
            handleBuf = this.getCache(path,cacheKey);
        }
        if (handleBuf == null) return;
        // The key is rebuilt the same way putCache built it: the path followed by the flag text.
        this.cache.remove(path + cacheKey);
        synchronized (this.lock)
        {
            this.sendCachedPacket(handleBuf);
        }
    }

    /**
     * Builds the full path the same way the request methods do. A name already starting with the
     * normalizePath prefix is used as is, anything else is joined to folderPath, and the resulting
     * key is invalidated.
     */
    public void invalidateCacheEntry(String folderPath, String entryName)
    {
        String normalizedPath = entryName;
        if (!normalizedPath.startsWith(SftpHelper.normalizePath(this.pathMode,this.pathStyle)))
		{
            normalizedPath = SftpHelper.combinePath(this.pathMode,folderPath,entryName);
        }
        this.invalidateCache(normalizedPath);
    }

    /**
     * The drain loops always pair peekIncoming with this call: they read the head first and then
     * drop it.
     */
    private void removeFirstIncoming()
    {
        synchronized (this.lock)
        {
            this.incomingPackets.removeElementAt(0);
        }
    }

	private ByteInput peekIncoming()
	{
	    return (ByteInput)this.incomingPackets.elementAt(0);
    }

    private int incomingCount()
    {
        return this.incomingPackets.size();
    }

    /**
     * Wraps the handle in a ByteChunk whose timestamp is its expiry time, now plus cacheTimeoutMs.
     */
    private void putCache(String path, boolean attrsOnly, byte[] handleBuf)
    {
        ByteChunk entry = new ByteChunk(handleBuf);
        entry.timestamp = System.currentTimeMillis() + this.cacheTimeoutMs;
        CollectionUtil.put(this.cache,path + attrsOnly,entry);
    }

    /**
     * A hit extends the entry's expiry by cacheTimeoutMs from now, so handles in steady use stay
     * cached.
     */
    private byte[] getCache(String path, boolean attrsOnly)
    {
        ByteChunk entry = (ByteChunk)CollectionUtil.get(this.cache,path + attrsOnly);
        if (entry == null) return null;
        entry.timestamp = System.currentTimeMillis() + this.cacheTimeoutMs;
        return entry.data;
    }

	/**
	 * Returns null when the next scan time has not come and the cache holds fewer than 500
	 * entries. Otherwise it collects the handles it removes so the caller can close them.
	 */
	private Vector evictExpiredCache()
	{
	    if (System.currentTimeMillis() < this.cacheExpiry && this.cache.size() < 500) return null;
	    long expiry = 0L;
	    Vector removedHandleBufs = new Vector<>();
	    // The first pass removes entries already past expiry. Each later pass widens the margin by
	    // 500 ms, so with 600 fresh entries the second pass drops everything expiring within half
	    // a second, and so on until 500 or fewer remain.
	    do
		{
	        SimpleEnumeration cacheKeys = CollectionUtil.keys(this.cache);
	        while (cacheKeys.hasMoreElements())
			{
	            String cacheKey = (String)cacheKeys.nextElement();
	            ByteChunk entry = (ByteChunk)CollectionUtil.get(this.cache,cacheKey);
	            if (System.currentTimeMillis() + expiry > entry.timestamp)
				{
	                this.cache.remove(cacheKey);
	                removedHandleBufs.add(entry.data);
	            }
	        }
	        expiry += 500L;
	    } while (this.cache.size() > 500);
	    // The next scan is scheduled cacheLifetimeMs from now, however many passes ran.
	    this.cacheExpiry = System.currentTimeMillis() + this.cacheLifetimeMs;
	    return removedHandleBufs;
    }

    /**
     * Index 0 receives the request, which is why processRequests and cancelOperation walk from the
     * end to meet the oldest first.
     */
    private void addPendingRequest(SftpRequest request)
    {
        synchronized (this.lock)
        {
            this.pendingRequests.add(0,request);
        }
    }

    private SftpRequest getPendingRequest(int index)
    {
        return (SftpRequest)this.pendingRequests.elementAt(index);
    }

    private void removePendingRequest(SftpRequest request)
    {
        synchronized (this.lock)
        {
            this.pendingRequests.removeElement(request);
        }
    }

    private int pendingCount()
    {
        return this.pendingRequests.size();
    }

    /**
     * Sends a close packet for every handle evictExpiredCache dropped; a null list means no scan
     * was due.
     */
    private void flushCacheEvictions()
    {
        Vector list = this.evictExpiredCache();
        for (int i = 0; list != null && i < list.size(); i++)
		{
            this.sendCachedPacket((byte[])list.get(i));
        }
    }

    /**
     * Queues a close for a cached handle. The packet type 4 is the one handleClose serves, and the
     * request is registered as type 19, already in state 2, so processRequests routes its status
     * reply to runCloseFileHandle.
     */
    private void sendCachedPacket(byte[] handleBuf)
    {
        SftpRequest request = new SftpRequest();
        request.type = 19;
        ByteInput packet = SftpHelper.createPacket((byte)0x04);
        packet.writeBinary(handleBuf);
        request.addRequestId(this.sendPacket(packet));
        request.state = 2;
        this.addPendingRequest(request);
    }

	/**
	 * Reassembles SFTP packets from a channel data chunk whose first int is the number of bytes
	 * that follow. Each pass of the loop consumes either part of the 4-byte length prefix or part
	 * of the payload. The state carries across calls, so a packet may arrive in any number of
	 * chunks.
	 */
	@Override
	protected void onPacketData(ByteInput packetData)
	{
	    int len = packetData.readInt();
	    int offset = 0;
	    while (len > 0)
	    {
	        switch (this.readState)
	        {
	        case 0:
	            // Takes only what is missing from the prefix. With 2 prefix bytes already held and
	            // 10 bytes in the chunk, 2 are taken and 8 remain for the payload.
	            int lenAvail = Math.min(len,4 - this.lengthBufPos);
	            packetData.readInto(this.lengthBuf,this.lengthBufPos,lenAvail);
	            this.lengthBufPos += lenAvail;
	            len -= lenAvail;
	            if (this.lengthBufPos < 4) break;
	            this.payloadLength = ByteArrays.readInt(this.lengthBuf,0);
	            // A zero or negative length cannot carry even the type byte. The prefix counter is
	            // reset before throwing, so the next chunk starts a fresh prefix.
	            if (this.payloadLength < 1)
	            {
	                this.lengthBufPos = 0;
	                throw new BaseException(1105,"Invalid SFTP packet length: " + this.payloadLength + ".");
	            }
	            this.payloadPos = 0;
	            this.readState = 1;
	            break;
	        default:
	            // At most the rest of this packet is taken, so bytes of a following packet stay in
	            // the chunk for the next pass.
	            int payloadAvail = Math.min(len,this.payloadLength - this.payloadPos);
	            this.ensurePayloadCapacity(this.payloadPos + payloadAvail);
	            packetData.readInto(this.payloadBuf,this.payloadPos,payloadAvail);
	            this.payloadPos += payloadAvail;
	            len -= payloadAvail;
	            if (this.payloadPos == this.payloadLength)
	            {
	                // The complete packet is handed on without its length prefix. Reading the type
	                // byte leaves the reader at the request id, while getByteAt(0) and getIntAt(1)
	                // still reach the type and the id by position.
	                ByteInput packet = new ByteInput(this.payloadBuf,0,this.payloadLength);
	                packet.readByte();
	                this.queueIncomingPacket(packet);
	                // Server mode answers immediately; client mode leaves the packet for
	                // processRequests to match against a pending request.
	                if (!this.clientMode) this.dispatchIncomingPackets();
	                this.lengthBufPos = 0;
	                this.readState = 0;
	            }
	            break;
	        }
	    }
	}

	/**
	 * Grows to the larger of double the current size and the required size, but never beyond the
	 * packet's length. With 32768 bytes and a 70000-byte packet, growth for 40000 gives 65536, and
	 * the next growth for 70000 gives exactly 70000. Only the bytes already received are copied.
	 */
	private void ensurePayloadCapacity(int required)
	{
	    int current = (this.payloadBuf == null) ? 0 : this.payloadBuf.length;
	    if (required <= current) return;
	    long grownSize = Math.max((long)current * 2L,(long)required);
	    byte[] grown = new byte[(int)Math.min((long)this.payloadLength,grownSize)];
	    if (this.payloadBuf != null) System.arraycopy(this.payloadBuf,0,grown,0,this.payloadPos);
	    this.payloadBuf = grown;
	}

	/**
	 * Server side: handles every queued client packet in arrival order, choosing the handler by
	 * the packet's type byte and answering unknown types with status 8. The draining flag makes a
	 * concurrent or nested call return at once, and the finally block clears it even when a
	 * handler throws.
	 */
	private void dispatchIncomingPackets()
	{
	    synchronized (this.lock)
	    {
	        if (this.draining) return;
	        this.draining = true;
	    }
	    try
	    {
	        while (this.incomingCount() > 0)
	        {
	            ByteInput packet = this.peekIncoming();
	            this.removeFirstIncoming();
	            // Incoming packets are traced before they are handled, matching the outgoing trace
	            // in sendPacket.
	            if (this.server != null) this.server.tracePacket(packet,false);
	            switch (this.readPacketType(packet))
	            {
	            // -56 is how Java's signed byte shows type 200, the extended request type that
	            // processDiskSpace also sends.
	            case -56:
	                this.handleExtended(packet);
	                break;
	            case 1:
	                this.handleInit(packet);
	                break;
	            case 3:
	                this.handleOpen(packet);
	                break;
	            case 4:
	                this.handleClose(packet);
	                break;
	            case 5:
	                this.handleRead(packet);
	                break;
	            case 6:
	                this.handleWrite(packet);
	                break;
	            case 7:
	            // Types 7, 8 and 17 all reach handleStat, which reads the packet type again to
	            // tell the handle form 8 apart.
	            case 8:
	            case 17:
	                this.handleStat(packet);
	                break;
	            case 9:
	            // Types 9 and 10 share handleSetStat, which checks for 10 to flag the handle form.
	            case 10:
	                this.handleSetStat(packet);
	                break;
	            case 11:
	                this.handleOpenDir(packet);
	                break;
	            case 12:
	                this.handleReadDir(packet);
	                break;
	            case 13:
	                this.handleRemove(packet);
	                break;
	            case 14:
	                this.handleMakeDir(packet);
	                break;
	            case 15:
	                this.handleRemoveDir(packet);
	                break;
	            case 16:
	                this.handleRealPath(packet);
	                break;
	            case 18:
	                this.handleRename(packet);
	                break;
	            default:
	                this.getChannel().logInfo("Received unsupported SFTP packet type: " + this.readPacketType(packet) + ".");
	                // The reader sits right after the type byte, so readInt yields the request id
	                // to answer.
	                this.sendStatus(packet.readInt(),8);
	                break;
	            }
	        }
	    }
	    finally
	    {
	        synchronized (this.lock)
	        {
	            this.draining = false;
	        }
	    }
	}

    /**
     * Client-side pump. It moves each queued reply to the pending request waiting for its id, then
     * advances every pending request by one round of its state machine. Only one caller runs it at
     * a time; others wait up to 20 ms on the lock and return, so callers such as executeRequest
     * call it again in a loop.
     */
    @Override
    public void processRequests()
    {
        // Without a transport there is nothing to pump, so the call returns without doing
        // anything.
        if (this.getChannel() == null) return;
        boolean allComplete;
        synchronized (this.lock)
        {
            // The wait releases the lock, letting a sending thread finish and notify before this
            // caller returns to its own loop.
            if (this.processing)
            {
                CollectionUtil.waitOn(this.lock,20);
				return;
            }
            this.processing = true;
            allComplete = true;
        }
        try
        {
            // route each received packet to the request waiting for its id
            while (this.incomingCount() > 0)
            {
                ByteInput packet = this.peekIncoming();
                this.removeFirstIncoming();
                // Offset 1 holds the request id, just after the type byte; a reply that matches no
                // pending id is dropped.
                int requestId = packet.getIntAt(1);
                for (int j = 0; j < this.pendingCount(); j++)
                {
                    SftpRequest request = this.getPendingRequest(j);
					// The first match takes the packet. Close requests queued by the cache have
					// their reply checked right here rather than in the pass below.
					if (request.matchesRequestId(requestId))
					{
	                    request.addResponse(packet);
	                    if (request.type == 19) this.runCloseFileHandle(request);
	                    break;
                    }
                }
            }
            synchronized (this.lock)
            {
                // Walking from the end visits the oldest request first and stays correct when a
                // request removes itself during its step.
                for (int i = this.pendingCount() - 1; i >= 0; i--)
                {
                    SftpRequest request = this.getPendingRequest(i);
                    // A channel-wide error recorded in pendingError is copied into every request,
                    // so their next step throws and reports it.
                    if (this.pendingError != null) request.error = this.pendingError;
                    switch (request.type)
                    {
                    case 3:
                        this.processDownload(request);
                        break;
                    case 4:
                    case 5:
                        this.processUpload(request);
                        break;
                    case 6:
                        this.processDeleteFile(request);
                        break;
                    case 7:
                        this.processRenameFile(request);
                        break;
                    case 8:
                        this.processListDirectory(request);
                        break;
                    case 9:
                        this.processMakeDirectory(request);
                        break;
                    case 10:
                        this.processRemoveDirectory(request);
                        break;
                    case 12:
                        this.processSetAttributes(request);
                        break;
                    case 13:
                        this.processGetAttributes(request);
                        break;
                    case 14:
                        this.processCreateFile(request);
                        break;
                    case 16:
                        this.processDiskSpace(request);
                        break;
                    case 17:
                        // Read and write continuations return false while a reply is still
                        // missing; any false makes this call pump the transport at the end.
                        if (!this.continueReadFile(request)) allComplete = false;
                        break;
                    case 18:
                        if (!this.continueWriteFile(request)) allComplete = false;
                        break;
                    case 20:
                        this.processFileExists(request);
                        break;
                    case 21:
                        this.processReadLink(request);
                        break;
                    case 22:
                        this.processCanonicalize(request);
                        break;
                    case 23:
                        this.processOpenDirectory(request);
                        break;
                    case 24:
                        this.processOpenFile(request);
                        break;
                    case 25:
                        this.processCloseHandle(request);
                        break;
                    default:
                        break;
                    }
                }
                // The shared error is cleared only after every request has copied it.
                this.pendingError = null;
                // Cache eviction runs under the same lock once per call and does nothing until
                // cacheExpiry passes or the cache reaches 500 entries.
                this.flushCacheEvictions();
            }
        }
        finally
        {
            // Cleared even when a request step throws, so a later call can run.
            this.processing = false;
        }
        if (!allComplete)
        {
            synchronized (this.lock)
            {
                // the transport reads in the caller's thread, so the answers come in here
                this.getChannel().processEvents();
            }
        }
    }

    /**
     * Moves the working remote directory. An empty path means ".", and a set remotePath makes the
     * argument relative to it. When connected with resolveInitialPath on, the server's canonical
     * form, ending in the separator, is stored instead.
     */
    public void changeRemoteDirectory(String path)
    {
        if (path == null || path.length() == 0) path = ".";
        if (!ByteArrays.isEmpty(this.remotePath)) path = SftpHelper.combinePath(this.pathMode,
                                                             this.remotePath,path);
        if (this.getChannel() != null && this.getChannel().isConnected() && this.resolveInitialPath)
            path = this.canonicalizePath(this.appendSlash(path));
        this.setRemotePath(path);
    }

    /**
     * Marks the oldest pending request carrying the tag with error 1040. The request stops at its
     * next step in the process methods that begin by throwing request.error. An unknown tag
     * changes nothing.
     */
    public void cancelOperation(String tag)
    {
        synchronized (this.lock)
        {
            int j = this.pendingCount() - 1;
            while (j >= 0)
            {
                SftpRequest request = this.getPendingRequest(j);
                if (tag.equals(request.tag))
                {
                    request.error = new BaseException(1040,
                                             "Operation has been canceled.");
                    break;
                }
                j--;
            }
        }
    }

    /**
     * Creates an empty remote file by opening it and closing the handle at once. When sync is true
     * the request stays queued and its tag is returned; it then advances during later
     * processRequests calls and reports through fireFileCreated. Otherwise executeRequest blocks
     * until the request finishes and "" is returned.
     */
    public String createFile(boolean sync)
    {
        SftpRequest request = this.createRequest(14);
        String tag = null;

        if (sync)
        {
            tag = request.tag;
        }
        else
        {
            this.executeRequest(request);
            tag = "";
        }
        return tag;
    }

    /**
     * Steps: 0 sends the open with the request type 14 as the open mode, 2 waits for the handle, 7
     * sends a close for it and 8 waits for the close status. The cases fall through, so a reply
     * already present lets one call advance several steps; a missing one pumps events and leaves
     * through break done.
     */
    private void processCreateFile(SftpRequest request)
    {
        done:
        {
            try
            {
                if (request.error != null) throw request.error;
                switch (request.state)
                {
                case 0:
                {
                    // A name that does not start with the normalizePath prefix counts as relative
                    // and is joined to remoteDir; the same rule appears in the other file
                    // requests.
                    String filePathEx = request.remoteFile;
                    if (!request.remoteFile.startsWith(SftpHelper.normalizePath(request.pathMode,this.pathStyle))) filePathEx =
                    SftpHelper.combinePath(request.pathMode,request.remoteDir,request.remoteFile);
                    request.addRequestId(this.sendPacket(SftpHelper.createOpenRequest(request.remoteDir,filePathEx,
                        request.type,0L,this.protocolVersion,request.transferMode,request.overwrite,request.pathMode,this.pathStyle,
                        this.getChannel().getCharset())));
                    request.state = 2;
                }
                case 2:
                {
                    if (request.responseCount() == 0)
                    {
                        this.getChannel().processEvents();
                        break done;
                    }
                    int iresponse = request.firstRequestId();
                    ByteInput packet = request.firstResponse();
                    // With expected code 0 only a success status passes; checkResponse also
                    // rejects a reply whose id or type does not match.
                    this.checkResponse(packet,102,0,iresponse,"Open remote file");
                    request.handle = packet.readBinary();
                    request.dropRequestId();
                    request.dropResponse();
                    request.state = 7;
                }
                case 7:
                {
                    ByteInput packet = SftpHelper.createPacket((byte)0x04);
                    packet.writeBinary(request.handle);
                    request.addRequestId(this.sendPacket(packet));
                    request.state = 8;
                    break;
                }
                case 8:
                    break;
                default:
                    break done;
                }
                // Reached from states 7 and 8 to collect the close status. While it has not come,
                // the transport is pumped and the request stays in state 8.
                if (request.responseCount() == 0)
                {
                    this.getChannel().processEvents();
                }
                else
                {
                    int iresponse = request.firstRequestId();
                    this.checkResponse(request.firstResponse(),101,0,iresponse,"Close file handle");
                    request.dropRequestId();
                    request.dropResponse();
                    request.state = 11;
                }
            }
            catch (Exception e)
            {
                // Errors are reported through fireError and then end the request the same way a
                // success does, so state 11 always leads to one completion step and removal.
                if (e instanceof BaseException) request.error = (BaseException)e;
                else request.error = new BaseException(e);
                this.events.fireError(request.tag,request.error.getCode(),request.error.getMessage(),request.localFile,
                                            request.remoteFile);
                request.state = 11;
            }
        }
        // Untagged requests, which executeRequest runs with tag "", fire no completion event;
        // their caller receives the error as an exception instead.
        if (request.state == 11)
        {
            if (!ByteArrays.isEmpty(request.tag))
            {
                int errNo = (request.error == null) ? 0 : request.error.getCode();
                String errMsg = (request.error == null) ? "" : request.error.getMessage();
                this.events.fireFileCreated(request.tag,errNo,errMsg,request.remoteFile,request.remoteDir);
            }
            request.state = 99;
            this.removePendingRequest(request);
        }
    }

    /**
     * Same sync convention as createFile: true queues the request and returns the tag for
     * fireFileDeleted, false blocks.
     */
    public String deleteFile(boolean sync)
    {
        SftpRequest request = this.createRequest(6);
        String tag = null;

        if (sync)
        {
            tag = request.tag;
        }
        else
        {
            this.executeRequest(request);
            tag = "";
        }
        return tag;
    }

    /**
     * Sends one remove packet (type 13, served by handleRemove) for the file in state 0 and
     * finishes on its status in state 2.
     */
    private void processDeleteFile(SftpRequest request)
    {
        done:
        {
            try
            {
                if (request.error != null) throw request.error;
                switch (request.state)
                {
                case 0:
                {
                    String filePathEx = request.remoteFile;
                    if (!request.remoteFile.startsWith(SftpHelper.normalizePath(request.pathMode,this.pathStyle))) filePathEx =
                    SftpHelper.combinePath(request.pathMode,request.remoteDir,request.remoteFile);
                    ByteInput packet = SftpHelper.createPacket((byte)0x0d);
                    packet.writeString(filePathEx,this.getChannel().getCharset());
                    request.addRequestId(this.sendPacket(packet));
                    request.state = 2;
                    break;
                }
                case 2:
                    break;
                default:
                    break done;
                }
                if (request.responseCount() == 0)
                {
                    this.getChannel().processEvents();
                }
                else
                {
                    int iresponse = request.firstRequestId();
                    this.checkResponse(request.firstResponse(),101,0,iresponse,
                                       "File delete");
                    request.dropRequestId();
                    request.dropResponse();
                    request.state = 11;
                }
            }
            catch (Exception e)
            {
                if (e instanceof BaseException) request.error = (BaseException)e;
                else request.error = new BaseException(e);
                this.events.fireError(request.tag,request.error.getCode(),request.error.getMessage(),request.localFile,
                                            request.remoteFile);
                request.state = 11;
            }
        }
        if (request.state == 11)
        {
            int errNo = (request.error == null) ? 0 : request.error.getCode();
            String errMsg = (request.error == null) ? "" : request.error.getMessage();
            if (!ByteArrays.isEmpty(request.tag))
                this.events.fireFileDeleted(request.tag,
                                                    errNo,errMsg,request.remoteFile,
                                                    request.remoteDir);
            request.state = 99;
            this.removePendingRequest(request);
        }
    }

    /**
     * Renames remoteFile inside remoteDir to newName, which is joined to remoteDir unless it
     * already has the absolute prefix. sync works as in createFile, with fireFileRenamed at the
     * end.
     */
    public String renameFile(String newName, boolean sync)
    {
        SftpRequest request = this.createRequest(7);
        request.newName = newName;
        String tag = null;

        if (sync)
        {
            tag = request.tag;
        }
        else
        {
            this.executeRequest(request);
            tag = "";
        }
        return tag;
    }

    private void processRenameFile(SftpRequest request)
    {
        done:
        {
            try
            {
                if (request.error != null) throw request.error;
                switch (request.state)
                {
                case 0:
                {
                    String newFilePathEx = request.newName;
                    if (!request.newName.startsWith(SftpHelper.normalizePath(request.pathMode,this.pathStyle))) newFilePathEx =
                    SftpHelper.combinePath(request.pathMode,request.remoteDir,request.newName);
                    // The old name is always joined to remoteDir, while the new name keeps an
                    // absolute form as given.
                    String oldFilePathEx = SftpHelper.combinePath(request.pathMode,request.remoteDir,request.remoteFile);
                    ByteInput packet = SftpHelper.createPacket((byte)0x12);
                    packet.writeString(oldFilePathEx,this.getChannel().getCharset());
                    packet.writeString(newFilePathEx,this.getChannel().getCharset());
                    // From version 5 a flags word follows the two paths; 0 is sent.
                    if (this.protocolVersion >= 5) packet.writeInt(0);
                    request.addRequestId(this.sendPacket(packet));
                    request.state = 2;
                    break;
                }
                case 2:
                    break;
                default:
                    break done;
                }
                if (request.responseCount() == 0)
                {
                    this.getChannel().processEvents();
                }
                else
                {
                    int iresponse = request.firstRequestId();
                    this.checkResponse(request.firstResponse(),101,0,iresponse,
                                       "File rename");
                    request.dropRequestId();
                    request.dropResponse();
                    request.state = 11;
                }
            }
            catch (Exception e)
            {
                if (e instanceof BaseException) request.error = (BaseException)e;
                else request.error = new BaseException(e);
                this.events.fireError(request.tag,request.error.getCode(),request.error.getMessage(),request.localFile,
                                            request.remoteFile);
                request.state = 11;
            }
        }
        if (request.state == 11)
        {
            int errNo = (request.error == null) ? 0 : request.error.getCode();
            String errMsg = (request.error == null) ? "" : request.error.getMessage();
            if (!ByteArrays.isEmpty(request.tag))
                this.events.fireFileRenamed(request.tag,
                                                    errNo,errMsg,request.remoteFile,
                                                    request.remoteDir,request.newName);
            request.state = 99;
            this.removePendingRequest(request);
        }
    }

    /**
     * When sync is false the check blocks and returns whether the file exists. When true the
     * request is queued and false is returned at once; processFileExists fires no completion
     * event.
     */
    public boolean fileExists(boolean sync)
    {
        SftpRequest request = this.createRequest(20);
        boolean tag = false;

        if (sync)
        {
            tag = false;
        }
        else
        {
            this.executeRequest(request);
            tag = request.exists;
        }
        return tag;
    }

    /**
     * Stats the path with type 17 and accepts status 2 as an answer rather than an error, so a
     * missing file yields false instead of an exception.
     */
    private void processFileExists(SftpRequest request)
    {
        done:
        {
            try
            {
                switch (request.state)
                {
                case 0:
                {
                    String filePath = request.remoteFile;
                    if (!filePath.startsWith(SftpHelper.normalizePath(request.pathMode,
                            this.pathStyle))) filePath = SftpHelper.combinePath(request.pathMode,
                                request.remoteDir,filePath);
                    ByteInput packet = SftpHelper.createPacket((byte)0x11);
                    packet.writeString(filePath,this.getChannel().getCharset());
                    if (this.protocolVersion >= 4) packet.writeInt(0);
                    request.addRequestId(this.sendPacket(packet));
                    request.state = 2;
                    break;
                }
                case 2:
                    break;
                default:
                    break done;
                }
                if (request.responseCount() == 0)
                {
                    this.getChannel().processEvents();
                }
                else
                {
                    int iresponse = request.firstRequestId();
                    ByteInput packet = request.firstResponse();
                    this.checkResponse(packet,105,2,iresponse,
                                       "Get file properties");
                    // A status reply means the file exists unless its code at offset 5 is 2; an
                    // attributes reply means it exists. Other failing codes have already thrown in
                    // checkResponse.
                    if (this.readPacketType(packet) == 101)
                        request.exists = packet.getIntAt(5) != 2;
                    else
                        request.exists = this.readPacketType(packet) == 105;
                    request.dropRequestId();
                    request.dropResponse();
                    request.state = 11;
                }
            }
            catch (Exception e)
            {
                if (e instanceof BaseException) request.error = (BaseException)e;
                else request.error = new BaseException(e);
                this.events.fireError(request.tag,request.error.getCode(),request.error.getMessage(),request.localFile,
                                            request.remoteFile);
                request.state = 11;
            }
        }
        if (request.state == 11)
        {
            request.state = 99;
            this.removePendingRequest(request);
        }
    }

    /**
     * Returns cachedAttributes when set. Otherwise, when sync is false, it blocks on a stat
     * request and returns the parsed attributes; when true it queues the request and returns null.
     */
    public ArchiveEntry getFileAttributes(boolean sync)
    {
        if (this.cachedAttributes != null) return this.cachedAttributes;
        SftpRequest request = this.createRequest(13);
        ArchiveEntry tag = null;

        if (sync)
        {
            tag = null;
        }
        else
        {
            this.executeRequest(request);
            tag = request.attributes;
        }
        return tag;
    }

    /**
     * Uses type 17 when following symlinks and type 7 otherwise, both served by handleStat; the
     * attributes reply is parsed with the negotiated version.
     */
    private void processGetAttributes(SftpRequest request)
    {
        done:
        {
            try
            {
                switch (request.state)
                {
                case 0:
                {
                    String filePath = request.remoteFile;
                    if (!filePath.startsWith(SftpHelper.normalizePath(request.pathMode,
                            this.pathStyle))) filePath = SftpHelper.combinePath(request.pathMode,
                                request.remoteDir,filePath);
                    ByteInput packet = SftpHelper.createPacket(request.followSymlinks ? (byte)0x11 :
                                                            (byte)0x07);
                    packet.writeString(filePath,this.getChannel().getCharset());
                    // 0xffff is the same flag set that handleStat assumes when a client's version
                    // sends none.
                    if (this.protocolVersion >= 4) packet.writeInt(0xffff);
                    request.addRequestId(this.sendPacket(packet));
                    request.state = 2;
                    break;
                }
                case 2:
                    break;
                default:
                    break done;
                }
                if (request.responseCount() == 0)
                {
                    this.getChannel().processEvents();
                }
                else
                {
                    int iresponse = request.firstRequestId();
                    ByteInput packet = request.firstResponse();
                    this.checkResponse(packet,105,0,iresponse,
                                       "Get file properties");
                    request.attributes = new ArchiveEntry(packet,this.protocolVersion);
                    request.dropRequestId();
                    request.dropResponse();
                    request.state = 11;
                }
            }
            catch (Exception e)
            {
                if (e instanceof BaseException) request.error = (BaseException)e;
                else request.error = new BaseException(e);
                this.events.fireError(request.tag,request.error.getCode(),request.error.getMessage(),request.localFile,
                                            request.remoteFile);
                request.state = 11;
            }
        }
        if (request.state == 11)
        {
            request.state = 99;
            this.removePendingRequest(request);
        }
    }

    /**
     * Applies attrs to the remote file; sync works as in createFile, with fireAttributesSet at the
     * end.
     */
    public String setFileAttributes(ArchiveEntry attrs, boolean sync)
    {
        SftpRequest request = this.createRequest(12);
        request.attributes = attrs;
        String tag = null;

        if (sync)
        {
            tag = request.tag;
        }
        else
        {
            this.executeRequest(request);
            tag = "";
        }
        return tag;
    }

    /**
     * Nested labeled blocks give each state a jump target: a break out of a block lands on the
     * code just after it. State 4 resumes at the open-reply check, 9 at building the set packet,
     * 10 at its status check, 7 at sending the close and 8 at the close-status check.
     */
    private void processSetAttributes(SftpRequest request)
    {
        done:
        {
            try
            {
                if (request.error != null) throw request.error;
                closeResponse:
                {
                    sendClose:
                    {
                        setStatResponse:
                        {
                            sendSetStat:
                            {
                                openResponse:
                                {
                                    switch (request.state)
                                    {
                                    case 0:
                                        // Version 4 and later take the handle path: open, set by
                                        // handle, then close. Older versions set by path. Either
                                        // way this call returns without sending, and the next
                                        // processRequests pass starts the chosen path.
                                        if (this.protocolVersion >= 4)
                                        {
                                            request.state = 3;
                                            break done;
                                        }
                                        request.state = 9;
                                        break done;
                                    case 3:
                                        break;
                                    case 4:
                                        break openResponse;
                                    case 7:
                                        break sendClose;
                                    case 8:
                                        break closeResponse;
                                    case 9:
                                        break sendSetStat;
                                    case 10:
                                        break setStatResponse;
                                    default:
                                        break done;
                                    }
                                    // This open, like the path form below, uses the channel's
                                    // current remotePath, remoteFileName, startByte and flags, not
                                    // the copies kept in the request.
                                    request.addRequestId(this.sendPacket(SftpHelper.createOpenRequest(this.remotePath,
                                            this.remoteFileName,12,this.startByte,this.protocolVersion,this.transferMode,
                                            this.overwrite,this.pathMode,this.pathStyle,this.getChannel().getCharset())));
                                    request.state = 4;
                                }
                                if (request.responseCount() == 0)
                                {
                                    this.getChannel().processEvents();
                                    break done;
                                }
                                int iresponse = request.firstRequestId();
                                ByteInput packet = request.firstResponse();
                                this.checkResponse(packet,102,0,iresponse,
                                                   "Open remote file");
                                request.handle = packet.readBinary();
                                request.dropRequestId();
                                request.dropResponse();
                                request.state = 9;
                            }
                            ByteInput packet;
                            // A handle exists only after the open path. The handle form is type 10
                            // and the path form type 9, both served by handleSetStat.
                            if (request.handle != null)
                            {
                                packet = SftpHelper.createPacket((byte)0x0a);
                                packet.writeBinary(request.handle);
                            }
                            else
                            {
                                String pathEx = SftpHelper.combinePath(this.pathMode,
                                      this.remotePath,this.remoteFileName);
                                packet = SftpHelper.createPacket((byte)0x09);
                                packet.writeString(pathEx,this.getEncoding());
                            }
                            request.attributes.write(packet,this.protocolVersion);
                            request.addRequestId(this.sendPacket(packet));
                            request.state = 10;
                        }
                        if (request.responseCount() == 0)
                        {
                            this.getChannel().processEvents();
                            break done;
                        }
                        int iresponse = request.firstRequestId();
                        this.checkResponse(request.firstResponse(),101,0,iresponse,
                                           "Set file properties");
                        request.dropRequestId();
                        request.dropResponse();
                        // Only the handle path has something to close; the path form is done at
                        // this point.
                        if (request.handle != null) request.state = 7;
                        else
                        {
                            request.state = 11;
                            break done;
                        }
                    }
                    ByteInput packet = SftpHelper.createPacket((byte)0x04);
                    packet.writeBinary(request.handle);
                    request.addRequestId(this.sendPacket(packet));
                    request.state = 8;
                }
                if (request.responseCount() == 0)
                {
                    this.getChannel().processEvents();
                }
                else
                {
                    int iresponse = request.firstRequestId();
                    this.checkResponse(request.firstResponse(),101,0,iresponse,
                                       "Close file handle");
                    request.dropRequestId();
                    request.dropResponse();
                    request.state = 11;
                }
            }
            catch (Exception e)
            {
                if (e instanceof BaseException) request.error = (BaseException)e;
                else request.error = new BaseException(e);
                this.events.fireError(request.tag,request.error.getCode(),request.error.getMessage(),request.localFile,
                                            request.remoteFile);
                request.state = 11;
            }
        }
        if (request.state == 11)
        {
            int errNo = (request.error == null) ? 0 : request.error.getCode();
            String errMsg = (request.error == null) ? "" : request.error.getMessage();
            if (!ByteArrays.isEmpty(request.tag))
                this.events.fireAttributesSet(request.tag,errNo,errMsg,request.remoteFile,
                                                    request.remoteDir);
            request.state = 99;
            this.removePendingRequest(request);
        }
    }

    /**
     * Creates directoryName together with any missing parents; sync works as in createFile, ending
     * with fireDirectoryCreated.
     */
    public String makeDirectory(String directoryName, boolean sync)
    {
        SftpRequest request = this.createRequest(9);
        request.directoryName = directoryName;
        String tag = null;

        if (sync)
        {
            tag = request.tag;
        }
        else
        {
            this.executeRequest(request);
            tag = "";
        }
        return tag;
    }

    /**
     * Walks the name component by component. State 1 extends the path by the next component and
     * stats it, state 2 decides from the reply, and state 5 creates the directory before returning
     * to state 1. For "a/b", "a" is checked and created if needed, then "a/b". An empty component
     * list finishes the request.
     */
    private void processMakeDirectory(SftpRequest request)
    {
        done:
        {
            try
            {
                if (request.error != null) throw request.error;
                switch (request.state)
                {
                case 0:
                {
                    String curDir;
                    // A name starting with the separator is built up from the root rather than
                    // from remoteDir.
                    if (request.directoryName.startsWith(PathConstants.SEPARATOR)) curDir = "/";
                    else curDir = request.remoteDir;
                    String[] dirComponents = ByteArrays.split(request.directoryName,
                                                                    PathConstants.SEPARATOR);
                    request.directoryName = curDir;
                    for (int i = 0; i < dirComponents.length; i++)
                    {
                        request.pathComponents.add(dirComponents[i]);
                    }
                    request.state = 1;
                }
                case 1:
                {
                    if (request.pathComponents.size() == 0)
                    {
                        request.state = 11;
                        break done;
                    }
                    request.directoryName = SftpHelper.combinePath(request.pathMode,request.directoryName,
                              (String)request.pathComponents.get(0));
                    request.pathComponents.removeElementAt(0);
                    if (!request.directoryName.startsWith(SftpHelper.normalizePath(request.pathMode,
                            this.pathStyle))) request.directoryName = SftpHelper.combinePath(request.pathMode,
                            request.remoteDir,request.directoryName);
                    ByteInput packet = SftpHelper.createPacket((byte)0x11);
                    packet.writeString(request.directoryName,this.getChannel().getCharset());
                    if (this.protocolVersion >= 4) packet.writeInt(0);
                    request.addRequestId(this.sendPacket(packet));
                    request.state = 2;
                }
                case 2:
                {
                    if (request.responseCount() == 0)
                    {
                        this.getChannel().processEvents();
                        break done;
                    }
                    int iresponse = request.firstRequestId();
                    ByteInput packet = request.firstResponse();
                    // Status 2 is accepted here, since a missing directory is the case that leads
                    // to its creation.
                    this.checkResponse(packet,105,2,iresponse,
                                       "Get file properties");
                    request.dropRequestId();
                    request.dropResponse();
                    // Status 2 sends the walk to state 5. Any other allowed reply means the path
                    // exists, so the walk moves on to the next component.
                    if (this.readPacketType(packet) == 101)
                    {
                        if (packet.getIntAt(5) != 2) request.state = 1;
                        else request.state = 5;
                    }
                    else if (this.readPacketType(packet) == 105) request.state = 1;
                    if (request.state == 1) break done;
                }
                case 5:
                {
                    // Type 14, served by handleMakeDir, carries the path and an attribute block
                    // with flags 0. The extra byte 2 follows when maxProtocolVersion is 4 or more.
                    ByteInput packet = SftpHelper.createPacket((byte)0x0e);
                    packet.writeString(request.directoryName,this.getChannel().getCharset());
                    packet.writeInt(0);
                    if (this.maxProtocolVersion >= 4) packet.writeByteValue(2);
                    request.addRequestId(this.sendPacket(packet));
                    request.state = 6;
                    break;
                }
                case 6:
                    break;
                default:
                    break done;
                }
                if (request.responseCount() == 0)
                {
                    this.getChannel().processEvents();
                }
                else
                {
                    int iresponse = request.firstRequestId();
                    this.checkResponse(request.firstResponse(),101,0,iresponse,
                                       "Make directory");
                    request.dropRequestId();
                    request.dropResponse();
                    // After each successful creation the walk continues with the next component.
                    request.state = 1;
                }
            }
            catch (Exception e)
            {
                if (e instanceof BaseException) request.error = (BaseException)e;
                else request.error = new BaseException(e);
                this.events.fireError(request.tag,request.error.getCode(),request.error.getMessage(),request.localFile,
                                            request.remoteFile);
                request.state = 11;
            }
        }
        if (request.state == 11)
        {
            int errNo = (request.error == null) ? 0 : request.error.getCode();
            String errMsg = (request.error == null) ? "" : request.error.getMessage();
            if (!ByteArrays.isEmpty(request.tag))
                this.events.fireDirectoryCreated(request.tag,
                                                    errNo,errMsg,request.remoteDir);
            request.state = 99;
            this.removePendingRequest(request);
        }
    }

    /**
     * Removes one remote directory. The name is taken as absolute when it starts with the
     * separator and as relative to remoteDir otherwise. sync works as in createFile, ending with
     * fireDirectoryRemoved.
     */
    public String removeDirectory(String directoryName, boolean sync)
    {
        SftpRequest request = this.createRequest(10);
        request.directoryName = directoryName;
        String tag = null;

        if (sync)
        {
            tag = request.tag;
        }
        else
        {
            this.executeRequest(request);
            tag = "";
        }
        return tag;
    }

    private void processRemoveDirectory(SftpRequest request)
    {
        done:
        {
            try
            {
                if (request.error != null) throw request.error;
                switch (request.state)
                {
                case 0:
                {
                    String dirPathEx;
                    if (request.directoryName.startsWith(PathConstants.SEPARATOR)) dirPathEx = request.directoryName;
                    else dirPathEx = SftpHelper.combinePath(request.pathMode,
                                     request.remoteDir,request.directoryName);
                    ByteInput packet = SftpHelper.createPacket((byte)0x0f);
                    packet.writeString(dirPathEx,this.getChannel().getCharset());
                    request.addRequestId(this.sendPacket(packet));
                    request.state = 2;
                    break;
                }
                case 2:
                    break;
                default:
                    break done;
                }
                if (request.responseCount() == 0)
                {
                    this.getChannel().processEvents();
                }
                else
                {
                    int iresponse = request.firstRequestId();
                    this.checkResponse(request.firstResponse(),101,0,iresponse,
                                       "Remove directory");
                    request.dropRequestId();
                    request.dropResponse();
                    request.state = 11;
                }
            }
            catch (Exception e)
            {
                if (e instanceof BaseException) request.error = (BaseException)e;
                else request.error = new BaseException(e);
                this.events.fireError(request.tag,request.error.getCode(),request.error.getMessage(),request.localFile,
                                            request.remoteFile);
                request.state = 11;
            }
        }
        if (request.state == 11)
        {
            int errNo = (request.error == null) ? 0 : request.error.getCode();
            String errMsg = (request.error == null) ? "" : request.error.getMessage();
            if (!ByteArrays.isEmpty(request.tag))
                this.events.fireDirectoryRemoved(request.tag,
                                                    errNo,errMsg,request.directoryName,
                                                    request.remoteDir);
            request.state = 99;
            this.removePendingRequest(request);
        }
    }

    /**
     * Lists remoteDir and reports each entry through fireDirectoryEntry, filtered by remoteFile
     * when that is set. sync works as in createFile, with fireListComplete at the end.
     */
    public String listDirectory(boolean sync)
    {
        SftpRequest request = this.createRequest(8);
        String tag = null;

        if (sync)
        {
            tag = request.tag;
        }
        else
        {
            this.executeRequest(request);
            tag = "";
        }
        return tag;
    }

    /**
     * Steps: 3 opens the directory, 4 takes the handle and fires the transfer start, 1 asks for
     * the next batch of names, and 2 reports them and asks again, until a status reply ends the
     * listing. States 7 and 8 then close the handle. Each batch leaves through break done, so one
     * processRequests pass handles one batch.
     */
    private void processListDirectory(SftpRequest request)
    {
        done:
        {
            try
            {
                if (request.error != null) throw request.error;
                switch (request.state)
                {
                case 0:
                    request.state = 3;
                case 3:
                {
                    ByteInput packet = SftpHelper.createPacket((byte)0x0b);
                    packet.writeString(request.remoteDir,this.getChannel().getCharset());
                    request.addRequestId(this.sendPacket(packet));
                    request.state = 4;
                }
                case 4:
                {
                    if (request.responseCount() == 0)
                    {
                        this.getChannel().processEvents();
                        break done;
                    }
                    int iresponse = request.firstRequestId();
                    ByteInput packet = request.firstResponse();
                    this.checkResponse(packet,102,0,iresponse,
                                       "Open remote directory");
                    request.handle = packet.readBinary();
                    request.dropRequestId();
                    request.dropResponse();
                    String[] genericState = new String[]{""};
                    this.events.fireTransferStart(request.tag,1,"",request.remoteFile,request.remoteDir,
                                                        genericState);
                    request.state = 1;
                }
                case 1:
                {
                    ByteInput packet = SftpHelper.createPacket((byte)0x0c);
                    packet.writeBinary(request.handle);
                    request.addRequestId(this.sendPacket(packet));
                    request.state = 2;
                }
                case 2:
                {
                    if (request.responseCount() == 0)
                    {
                        this.getChannel().processEvents();
                        break done;
                    }
                    int iresponse = request.firstRequestId();
                    ByteInput packet = request.firstResponse();
                    // Expected code 1 lets the end-of-listing status (code 1, end of file in SFTP)
                    // through instead of throwing.
                    this.checkResponse(packet,104,1,iresponse,
                                       "Read remote directory");
                    request.dropRequestId();
                    request.dropResponse();
                    if (this.readPacketType(packet) == 104)
                    {
                        int count = packet.readInt();
                        for (int i = 0; i < count; i++)
                        {
                            String fileName = packet.readString(this.getChannel().getCharset());
                            String fileNl = fileName;
                            // Up to version 3 each name is followed by a long display form, which
                            // becomes the entry's first argument; later versions send the short
                            // name alone.
                            if (this.protocolVersion <= 3)
                                fileNl = packet.readString(this.getChannel().getCharset());
                            ArchiveEntry attrs = new ArchiveEntry(packet,this.protocolVersion);
                            this.currentEntryAttributes = attrs;
                            DirectoryEntry entry = new DirectoryEntry(fileNl,fileName,
                                attrs.extraFlags,attrs.mode,attrs.crc,
                                SftpHelper.formatDisplayTime(attrs.ctime,
                                request.dateFormat,"MM/dd/yyyy HH:mm:ss"));
                            // An empty remoteFile lets every entry through. With a fileFilter,
                            // remoteFile is split into several patterns using fileFilter as the
                            // separator, and any matching pattern is enough. Without one,
                            // remoteFile itself is the single pattern.
                            boolean allow = request.remoteFile == null ||
                                            request.remoteFile.length() == 0;
                            if (!allow)
                            {
                                if (!ByteArrays.isEmpty(request.fileFilter))
                                {
                                    String[] patternList = ByteArrays.splitList(request.remoteFile,
                                                     request.fileFilter,true);
                                    for (int p = 0; p < patternList.length && !allow; p++)
                                    {
                                        allow = WildcardMatcher.matches(fileName,
                                                                    patternList[p],request.caseSensitive);
                                    }
                                }
                                else allow = WildcardMatcher.matches(fileName,
                                                                        request.remoteFile,request.caseSensitive);
                            }
                            if (allow) this.events.fireDirectoryEntry(request.tag,entry);
                            this.currentEntryAttributes = null;
                        }
                        request.state = 1;
                        break done;
                    }
                    else if (this.readPacketType(packet) == 101)
                        request.state = 7;
                }
                case 7:
                {
                    ByteInput packet = SftpHelper.createPacket((byte)0x04);
                    packet.writeBinary(request.handle);
                    request.addRequestId(this.sendPacket(packet));
                    request.state = 8;
                    break;
                }
                case 8:
                    break;
                default:
                    break done;
                }
                if (request.responseCount() == 0)
                {
                    this.getChannel().processEvents();
                }
                else
                {
                    int iresponse = request.firstRequestId();
                    this.checkResponse(request.firstResponse(),101,0,iresponse,
                                       "Close file handle");
                    request.dropRequestId();
                    request.dropResponse();
                    request.state = 11;
                }
            }
            catch (Exception e)
            {
                if (e instanceof BaseException) request.error = (BaseException)e;
                else request.error = new BaseException(e);
                this.events.fireError(request.tag,request.error.getCode(),request.error.getMessage(),request.localFile,
                                            request.remoteFile);
                request.state = 11;
            }
        }
        if (request.state == 11)
        {
            int errNo = (request.error == null) ? 0 : request.error.getCode();
            String errMsg = (request.error == null) ? "" : request.error.getMessage();
            // The transfer end fires for every listing that ends, failed or not; only tagged ones
            // also fire fireListComplete.
            this.events.fireTransferEnd(request.tag,1,"",
                                                request.remoteFile,request.remoteDir);
            if (!ByteArrays.isEmpty(request.tag))
                this.events.fireListComplete(request.tag,
                                                    errNo,errMsg,request.remoteDir);
            request.state = 99;
            this.removePendingRequest(request);
        }
    }

    /**
     * Resolves the target of the link at remotePath. When sync is false it blocks and returns the
     * target; when true the request is queued and "" is returned.
     */
    public String readLink(String remotePath, boolean sync)
    {
        SftpRequest request = this.createRequest(21);
        request.remoteDir = remotePath;
        String tag = null;

        if (sync)
        {
            tag = "";
        }
        else
        {
            this.executeRequest(request);
            tag = request.directoryName;
        }
        return tag;
    }

    private void processReadLink(SftpRequest request)
    {
        done:
        {
            try
            {
                switch (request.state)
                {
                case 0:
                {
                    // Link reading is refused below version 3 with error 1103.
                    if (this.protocolVersion < 3)
                        throw new BaseException(1103,
                                                "Not supported for SFTP version " +
                                                this.protocolVersion);
                    ByteInput packet = SftpHelper.createPacket((byte)0x13);
                    packet.writeString(request.remoteDir,this.getEncoding());
                    request.addRequestId(this.sendPacket(packet));
                    request.state = 2;
                    break;
                }
                case 2:
                    break;
                default:
                    break done;
                }
                if (request.responseCount() == 0)
                {
                    this.getChannel().processEvents();
                }
                else
                {
                    int iresponse = request.firstRequestId();
                    ByteInput packet = request.firstResponse();
                    // Status 5 passes checkResponse and is then turned into error 1106 naming the
                    // link. A name reply yields the target as its first name, read after the
                    // count.
                    this.checkResponse(packet,104,5,iresponse,
                                       "Read link.");
                    if (packet.getIntAt(5) == 5)
                    {
                        String message = "Cannot resolve symbol link \"" +
                                         request.remoteDir +
                                         "\": link target does not exist.";
                        throw new BaseException(1106,message);
                    }
                    packet.readInt();
                    request.directoryName = packet.readString(this.getEncoding());
                    request.dropRequestId();
                    request.dropResponse();
                    request.state = 11;
                }
            }
            catch (Exception e)
            {
                if (e instanceof BaseException) request.error = (BaseException)e;
                else request.error = new BaseException(e);
                this.events.fireError(request.tag,request.error.getCode(),request.error.getMessage(),request.localFile,
                                            request.remoteFile);
                request.state = 11;
            }
        }
        if (request.state == 11)
        {
            request.state = 99;
            this.removePendingRequest(request);
        }
    }

    /**
     * Blocks until the directory is open and keeps its handle in directoryHandle for closeHandle;
     * errors are thrown.
     */
    public void openDirectory(String remotePath)
    {
        SftpRequest request = this.createRequest(23);
        request.remoteDir = remotePath;
        this.executeRequest(request);
    }

    private void processOpenDirectory(SftpRequest request)
    {
        done:
        {
            try
            {
                switch (request.state)
                {
                case 0:
                {
                    ByteInput packet = SftpHelper.createPacket((byte)0x0b);
                    packet.writeString(request.remoteDir,this.getEncoding());
                    request.addRequestId(this.sendPacket(packet));
                    request.state = 2;
                    break;
                }
                case 2:
                    break;
                default:
                    break done;
                }
                if (request.responseCount() == 0)
                {
                    this.getChannel().processEvents();
                }
                else
                {
                    int iresponse = request.firstRequestId();
                    ByteInput packet = request.firstResponse();
                    this.checkResponse(packet,102,0,iresponse,
                                       "Open remote directory");
                    this.directoryHandle = packet.readBinary();
                    request.dropRequestId();
                    request.dropResponse();
                    request.state = 11;
                }
            }
            catch (Exception e)
            {
                if (e instanceof BaseException) request.error = (BaseException)e;
                else request.error = new BaseException(e);
                this.events.fireError(request.tag,request.error.getCode(),request.error.getMessage(),request.localFile,
                                            request.remoteFile);
                request.state = 11;
            }
        }
        if (request.state == 11)
        {
            request.state = 99;
            this.removePendingRequest(request);
        }
    }

    /**
     * Opens request.remoteFile with mode 4 when appendMode is set and mode 3 otherwise, storing
     * the handle in handleBytes.
     */
    private void processOpenFile(SftpRequest request)
    {
        done:
        {
            try
            {
                switch (request.state)
                {
                case 0:
                    request.addRequestId(this.sendPacket(SftpHelper.createOpenRequest(request.remoteDir,
                                           request.remoteFile,request.appendMode ? 4 :
                                           3,0L,this.protocolVersion,request.transferMode,request.overwrite,
                                           request.pathMode,this.pathStyle,this.getChannel().getCharset())));
                    request.state = 2;
                    break;
                case 2:
                    break;
                default:
                    break done;
                }
                if (request.responseCount() == 0)
                {
                    this.getChannel().processEvents();
                }
                else
                {
                    int iresponse = request.firstRequestId();
                    ByteInput packet = request.firstResponse();
                    this.checkResponse(packet,102,0,iresponse,
                                       "Open remote file");
                    request.handleBytes = packet.readBinary();
                    request.dropRequestId();
                    request.dropResponse();
                    request.state = 11;
                }
            }
            catch (Exception e)
            {
                if (e instanceof BaseException) request.error = (BaseException)e;
                else request.error = new BaseException(e);
                this.events.fireError(request.tag,request.error.getCode(),request.error.getMessage(),request.localFile,
                                            request.remoteFile);
                request.state = 11;
            }
        }
        if (request.state == 11)
        {
            request.state = 99;
            this.removePendingRequest(request);
        }
    }

    /**
     * Closes the handle from openDirectory and forgets it, blocking until the server confirms; if
     * the close throws, directoryHandle stays set.
     */
    public void closeHandle()
    {
        SftpRequest request = this.createRequest(25);
        request.handleBytes = this.directoryHandle;
        this.executeRequest(request);
        this.directoryHandle = null;
    }

    /**
     * Blocking close of any handle the caller holds.
     */
    public void closeHandleBytes(byte[] handleBuf)
    {
        SftpRequest request = this.createRequest(25);
        request.handleBytes = handleBuf;
        this.executeRequest(request);
    }

    private void processCloseHandle(SftpRequest request)
    {
        done:
        {
            try
            {
                switch (request.state)
                {
                case 0:
                {
                    ByteInput packet = SftpHelper.createPacket((byte)0x04);
                    packet.writeBinary(request.handleBytes);
                    request.addRequestId(this.sendPacket(packet));
                    request.state = 2;
                    break;
                }
                case 2:
                    break;
                default:
                    break done;
                }
                if (request.responseCount() == 0)
                {
                    this.getChannel().processEvents();
                }
                else
                {
                    int iresponse = request.firstRequestId();
                    this.checkResponse(request.firstResponse(),101,0,iresponse,
                                       "Close Handle");
                    request.dropRequestId();
                    request.dropResponse();
                    request.state = 11;
                }
            }
            catch (Exception e)
            {
                if (e instanceof BaseException) request.error = (BaseException)e;
                else request.error = new BaseException(e);
                this.events.fireError(request.tag,request.error.getCode(),request.error.getMessage(),request.localFile,
                                            request.remoteFile);
                request.state = 11;
            }
        }
        if (request.state == 11)
        {
            request.state = 99;
            this.removePendingRequest(request);
        }
    }

    /**
     * Asks for the free and total space of the current remotePath; the results land in
     * getAvailableBytes and getTotalBytes. When sync is true the request is left queued and its
     * tag returned.
     */
    public String queryDiskSpace(boolean sync)
    {
        SftpRequest request = this.createRequest(16);
        request.remoteDir = this.remotePath;
        String tag = null;

        if (sync)
        {
            tag = request.tag;
        }
        else
        {
            this.executeRequest(request);
            tag = "";
        }
        return tag;
    }

    private void processDiskSpace(SftpRequest request)
    {
        done:
        {
            try
            {
                switch (request.state)
                {
                case 0:
                {
                    // -56 is the signed byte for the extended request type 200; the extension name
                    // follows as a raw string, then the path.
                    ByteInput packet = SftpHelper.createPacket((byte)-56);
                    packet.writeRawString("statvfs@openssh.com");
                    packet.writeString(request.remoteDir,this.getEncoding());
                    request.addRequestId(this.sendPacket(packet));
                    request.state = 2;
                }
                case 2:
                {
                    if (request.responseCount() == 0)
                    {
                        this.getChannel().processEvents();
                        break done;
                    }
                    int iresponse = request.firstRequestId();
                    ByteInput packet = request.firstResponse();
                    try
                    {
                        // -55 is the signed byte for the extended reply type 201.
                        this.checkResponse(packet,-55,0,
                                           iresponse,"Statvfs");
                        // Eleven 64-bit values follow; only f_bsize, f_blocks and f_bfree, the
                        // first, third and fourth, are kept.
                        long f_bsize = packet.readLong();
                        packet.readLong();
                        long f_blocks = packet.readLong();
                        long f_bfree = packet.readLong();
                        packet.readLong();
                        packet.readLong();
                        packet.readLong();
                        packet.readLong();
                        packet.readLong();
                        packet.readLong();
                        packet.readLong();
                        // Sizes are block counts times block size: 1000 blocks of 4096 bytes with
                        // 250 free give a total of 4096000 bytes and 1024000 available.
                        this.availableBytes = f_bfree * f_bsize;
                        this.totalBytes = f_blocks * f_bsize;
                        request.state = 11;
                    }
                    catch (BaseException ex)
                    {
                        this.totalBytes = 0L;
                        this.availableBytes = 0L;
                        this.events.fireLog(ex.hashCode(),ex.getMessage());
                        request.error = ex;
                    }
                    request.dropRequestId();
                    request.dropResponse();
                    // Success finishes the request here; a failure keeps the error and falls
                    // through to the second query.
                    if (request.error == null)
                    {
                        request.state = 11;
                        break done;
                    }
                    request.state = 3;
                }
                case 3:
                {
                    // fall back to the space-available extension
                    ByteInput packet = SftpHelper.createPacket((byte)-56);
                    packet.writeRawString("space-available");
                    packet.writeString(request.remoteDir,this.getEncoding());
                    request.addRequestId(this.sendPacket(packet));
                    request.state = 4;
                }
                case 4:
                {
                    if (request.responseCount() == 0)
                    {
                        this.getChannel().processEvents();
                        break done;
                    }
                    int iresponse = request.firstRequestId();
                    ByteInput packet = request.firstResponse();
                    try
                    {
                        this.checkResponse(packet,-55,0,
                                           iresponse,"Query avaliable space");
                        // Four 64-bit counts and a 32-bit unit size follow. A zero bytes_free
                        // falls back to bytes_to_ustore, and a zero bytes_on_dev falls back to
                        // bytes_avail.
                        long bytes_on_dev = packet.readLong();
                        long bytes_free = packet.readLong();
                        long bytes_avail = packet.readLong();
                        long bytes_to_ustore = packet.readLong();
                        packet.readInt();
                        this.availableBytes = (bytes_free > 0L) ? bytes_free :
                                        bytes_to_ustore;
                        this.totalBytes = (bytes_on_dev > 0L) ? bytes_on_dev :
                                        bytes_avail;
                        // Clearing the error left by the failed statvfs attempt lets a successful
                        // fallback finish without an error.
                        request.error = null;
                    }
                    catch (BaseException ex)
                    {
                        this.totalBytes = 0L;
                        this.availableBytes = 0L;
                        request.error = ex;
                    }
                    request.dropRequestId();
                    request.dropResponse();
                    request.state = 11;
                    break;
                }
                case 11:
                    break;
                default:
                    break done;
                }
                // Any error still set after the fallback is raised here and reported through
                // fireError.
                if (request.error != null) throw request.error;
            }
            catch (Exception e)
            {
                if (e instanceof BaseException) request.error = (BaseException)e;
                else request.error = new BaseException(e);
                this.events.fireError(request.tag,request.error.getCode(),request.error.getMessage(),request.localFile,
                                            request.remoteFile);
                request.state = 11;
            }
        }
        if (request.state == 11)
        {
            request.state = 99;
            this.removePendingRequest(request);
        }
    }

    /**
     * Downloads remoteFile into localFile or into the configured output stream; sync works as in
     * createFile, with fireDownloadComplete at the end.
     */
    public String download(boolean sync)
    {
        SftpRequest request = this.createRequest(3);
        String tag = null;

        if (sync)
        {
            tag = request.tag;
        }
        else
        {
            this.executeRequest(request);
            tag = "";
        }
        return tag;
    }

    /**
     * Uploads localFile or the configured input stream. fromStartByte selects request type 4,
     * which writes from startByte and fires fireUploadComplete. false selects type 5, which
     * appends after the remote file's current size and fires fireAppendComplete.
     */
    public String upload(boolean fromStartByte, boolean sync)
    {
        SftpRequest request = this.createRequest(fromStartByte ? 4 : 5);
        String tag = null;

        if (sync)
        {
            tag = request.tag;
        }
        else
        {
            this.executeRequest(request);
            tag = "";
        }
        return tag;
    }

    /**
     * Download steps: 0 prepares the local output, 1-2 stat the remote file for its size, 3-4 open
     * it, 5 pipelines read requests, 6 writes each reply in order, and 7-8 close the handle.
     * Inside the switch, continue re-enters it at the new state, while falling out of it sets
     * process to false, so each call runs until it must wait.
     */
    private void processDownload(SftpRequest request)
    {
        try
        {
            if (request.error != null) throw request.error;
			boolean process = true;
            while (process)
            {
                switch (request.state)
                {
                case 0:
                {
                    try
                    {
                        // The read position starts at startByte, while fileSize below is the whole
                        // remote size, so only the rest of the file is requested.
                        request.offset = request.startByte;
                        // A caller-supplied stream is closed at the end only if the event sink
                        // asks for it.
                        if (request.outputStream != null) request.closeStream = this.events.isCloseStreamAfterTransfer();
                        else if (request.localFile.length() > 0)
                        {
                            File f = new File(request.localFile);
                            // Without overwrite, an existing file is refused for a fresh download
                            // but accepted for a resume from startByte; a resume requires the file
                            // to exist.
                            if (!request.overwrite && f.exists() && request.startByte == 0L)
                               throw new BaseException(1108,
                                                          "Cannot download file: LocalFile exists and Overwrite is set to false.");
                            if (request.startByte > 0L && !f.exists())
                               throw new BaseException(1107,
                                                          "Cannot download file: LocalFile does not exist and StartByte > 0");
                            try
                            {
                                // Append mode is used when overwriting is off or when resuming, so
                                // a resume adds to the existing local bytes; only overwrite with
                                // startByte 0 truncates the file.
                                request.outputStream = new FileOutputStream(request.localFile,
                                        !request.overwrite || request.startByte > 0L);
                            }
                            catch (IOException e)
                            {
                                StringBuffer buffer = new StringBuffer();
                                buffer.append("Cannot create file: ");
                                buffer.append(BaseException.describe(e));
                                String message = buffer.toString();
                                throw new BaseException(306,message);
                            }
                        }
                    }
                    catch (BaseException e)
                    {
                        try
                        {
                            // The partly prepared streams are closed before rethrowing; any close
                            // error is dropped, so the first error is the one reported.
                            request.closeStreams();
                        }
                        catch (BaseException be)
                        {
                        }
                        throw e;
                    }
                    String[] genericState = new String[]{""};
                    this.events.fireTransferStart(request.tag,1,request.localFile,
                                                        request.remoteFile,request.remoteDir,
                                                        genericState);
                    // The channel's startByte is consumed by this transfer; the next transfer
                    // starts from 0 unless it is set again.
                    this.startByte = 0L;
                    request.state = 1;
                }
                case 1:
                {
                    String pathEx = request.remoteFile;
                    if (!pathEx.startsWith(SftpHelper.normalizePath(request.pathMode,
                            this.pathStyle))) pathEx =
                    SftpHelper.combinePath(request.pathMode,request.remoteDir,pathEx);
                    ByteInput packet = SftpHelper.createPacket(request.followSymlinks ?
                                            (byte)0x11 :
                                            (byte)0x07);
                    packet.writeString(pathEx,this.getChannel().getCharset());
                    if (this.protocolVersion >= 4) packet.writeInt(0xffff);
                    request.addRequestId(this.sendPacket(packet));
                    request.state = 2;
                }
                case 2:
                {
                    if (request.responseCount() == 0)
                    {
                        this.getChannel().processEvents();
                        break;
                    }
                    int iresponse = request.firstRequestId();
                    ByteInput packet = request.firstResponse();
                    this.checkResponse(packet,105,0,iresponse,
                                       "Get file properties");
                    request.attributes = new ArchiveEntry(packet,this.protocolVersion);
                    // The file size is taken from the field ArchiveEntry names crc.
                    if (request.attributes != null) request.fileSize = request.attributes.crc;
                    request.dropRequestId();
                    request.dropResponse();
                    request.state = 3;
                }
                case 3:
                    request.addRequestId(this.sendPacket(SftpHelper.createOpenRequest(request.remoteDir,
                            request.remoteFile,3,request.startByte,
                            this.protocolVersion,request.transferMode,request.overwrite,
                            request.pathMode,this.pathStyle,
                            this.getChannel().getCharset())));
                    request.state = 4;
                case 4:
                {
                    if (request.responseCount() == 0)
                    {
                        this.getChannel().processEvents();
                        break;
                    }
                    int iresponse = request.firstRequestId();
                    ByteInput packet = request.firstResponse();
                    this.checkResponse(packet,102,0,iresponse,
                                       "Open remote file");
                    request.handle = packet.readBinary();
                    request.dropRequestId();
                    request.dropResponse();
                    request.state = 5;
                }
                case 5:
                    // && binds before ||. Reads are sent while fewer than maxPendingRequests are
                    // outstanding and unread bytes remain, or exactly once when fileSize is 0.
                    // With fileSize 100000, a 32768 buffer and offset 0, four reads go out at 0,
                    // 32768, 65536 and 98304, the last for 1696 bytes.
                    while (request.outstandingCount() < request.maxPendingRequests &&
                            request.offset < request.fileSize ||
                            request.fileSize == 0L)
                    {
                        int readSize = (int)((request.bufferSize < request.fileSize -
                                    request.offset) ? request.bufferSize : request.fileSize -
                            request.offset);
                        int sentRequestID = this.sendPacket(SftpHelper.createReadRequest(request.handle,
                                            request.offset,readSize));
                        request.offset += readSize;
                        request.addRequestId(sentRequestID);
                        if (request.fileSize == 0L) break;
                    }
                    request.state = 6;
                case 6:
                    // Replies are consumed strictly in request order; if the head reply belongs to
                    // a different id, the transport is pumped instead.
                    if (request.responseCount() == 0 || request.firstResponse().getIntAt(1) != request.firstRequestId())
                    {
                        this.getChannel().processEvents();
                    }
                    else
                    {
                        int iresponse = request.firstRequestId();
                        ByteInput packet = request.firstResponse();
                        // Expected code 1 lets the end-of-file status (code 1 in SFTP) through
                        // without an error.
                        this.checkResponse(packet,103,1,iresponse,
                                           "Read remote file");
                        request.dropRequestId();
                        request.dropResponse();
                        boolean[] cancelVals = null;
                        if (packet.getByteAt(0) == 103)
                        {
                            boolean setEOF = false;
                            int size = packet.readInt();
                            byte[] dataArray = packet.readBytes(size);
                            // The byte limit trims the chunk that crosses it. With a limit of
                            // 50000 and 32768 bytes already received, a 32768-byte chunk keeps
                            // 17232 bytes and flags the end.
                            if (request.byteLimit > 0L &&
                                dataArray.length + request.bytesReceived > request.byteLimit)
                            {
                                dataArray = ByteArrays.copyRange(dataArray,
                                                    0,(int)(request.byteLimit -
                                        request.bytesReceived));
                                setEOF = true;
                            }
                            // The count includes only the bytes kept after trimming, so it never
                            // exceeds a positive byteLimit.
                            request.bytesReceived += dataArray.length;
                            OutputStream stream = request.outputStream;
                            if (stream != null)
                            {
                                try
                                {
                                    // Text mode 1 with differing newline bytes rewrites remote
                                    // newlines into local ones while writing; otherwise the bytes
                                    // are written unchanged.
                                    if (request.transferMode == 1 &&
                                        SftpHelper.needsReplacement(request.localNewline,
                                                request.remoteNewline))
                                    {
                                        SftpHelper.writeReplaced(stream,dataArray,
                                                request.remoteNewline,request.localNewline);
                                    }
                                    else
                                    {
                                        stream.write(dataArray);
                                    }
                                }
                                catch (IOException e)
                                {
                                    throw new BaseException(e);
                                }
                            }
                            // Percent is computed against the full file size and is -1 when the
                            // size is 0; 49152 of 98304 bytes gives 50.
                            int percent = (request.fileSize != 0L) ?
                                          (int)((double)request.bytesReceived / request.fileSize * 100.0) :
                                          -1;
                            // The array starts with the byte-limit flag and is passed to
                            // fireTransferProgress, whose listener may set it to true. A true
                            // value ends the transfer once the outstanding reads are answered.
                            cancelVals = new boolean[]{setEOF};
                            this.events.fireTransferProgress(request.tag,1,request.localFile,request.remoteFile,
                                                        request.remoteDir,request.bytesReceived,
                                                        percent,dataArray,
                                                        cancelVals);
                        }
                        else if (this.readPacketType(packet) == 101 &&
                                 packet.getIntAt(5) == 1)
                        {
                            // An end-of-file status stops reading and closes the handle at once.
                            request.state = 7;
                            continue;
                        }
                        // The next batch of reads is sent only after every outstanding read has
                        // been answered.
                        if (request.outstandingCount() == 0)
                        {
                            if (!cancelVals[0] &&
                                request.offset != request.fileSize)
                            {
                                request.state = 5;
                                continue;
                            }
                            request.state = 7;
                            continue;
                        }
                    }
                    break;
                case 7:
                {
                    ByteInput packet = SftpHelper.createPacket((byte)0x04);
                    packet.writeBinary(request.handle);
                    request.addRequestId(this.sendPacket(packet));
                    request.state = 8;
                }
                case 8:
                {
                    if (request.responseCount() == 0)
                    {
                        this.getChannel().processEvents();
                        break;
                    }
                    int iresponse = request.firstRequestId();
                    this.checkResponse(request.firstResponse(),101,0,iresponse,
                                       "Close file handle");
                    request.dropRequestId();
                    request.dropResponse();
                    request.state = 11;
                    break;
                }
                default:
                    break;
                }
                process = false;
            }
        }
        catch (Exception e)
        {
            if (e instanceof BaseException) request.error = (BaseException)e;
            else request.error = new BaseException(e);
            this.events.fireError(request.tag,request.error.getCode(),request.error.getMessage(),request.localFile,
                                        request.remoteFile);
            request.state = 11;
        }
        // Cleanup runs for every end, success or failure. Streams are closed, and a failing server
        // status (code 1103 from checkResponse) deletes the local file.
        if (request.state == 11)
        {
            request.closeStreams();
            if (request.error != null && request.error.getCode() == 1103)
            {
                File f = new File(request.localFile);
                f.delete();
            }
            this.events.fireTransferEnd(request.tag,1,request.localFile,
                                                request.remoteFile,request.remoteDir);
            // With preserveTimestamps set, the local file gets a time from the remote attributes;
            // applyLastModified uses only its first argument, here the ctime field.
            if (request.preserveTimestamps && request.attributes != null)
                this.applyLastModified(request.localFile,
                    request.attributes.ctime,
                    request.attributes.mtime,
                    request.attributes.atime);
            if (!ByteArrays.isEmpty(request.tag))
            {
                int errNo = (request.error == null) ? 0 : request.error.getCode();
                String errMsg = (request.error == null) ? "" : request.error.getMessage();
                this.events.fireDownloadComplete(request.tag,
                                                    errNo,errMsg,request.localFile,
                                                    request.remoteFile,request.remoteDir);
            }
            request.state = 99;
            this.removePendingRequest(request);
        }
    }

    /**
     * Upload steps: 0 opens the local source and sizes it, 1-2 stat the remote file for appends,
     * 3-4 open the remote file, 5 reads the source and pipelines writes, 6 checks write statuses
     * in order, 7-8 close, and 9-10 optionally set remote times. continue re-runs the switch at
     * the new state; leaving the switch otherwise ends the call until the next processRequests
     * pass.
     */
    private void processUpload(SftpRequest request)
    {
        try
        {
            if (request.error != null) throw request.error;
			boolean process = true;
            while (process)
            {
                switch (request.state)
                {
                case 0:
                {
                    long[] localSize = new long[]{0L};
                    InputStream src = null;
                    try
                    {
                        // The local file is opened only when no input stream is configured;
                        // openInputStream also reports the file size through localSize.
                        if (request.inputStream == null)
                            src = LocalFileUtil.openInputStream(request.localFile,localSize,request.startByte);
                    }
                    catch (BaseException ex)
                    {
                        if (src != null)
                        {
                            try
                            {
                                src.close();
                            }
                            catch (IOException e)
                            {
                            }
                        }
                        throw ex;
                    }
                    request.offset = request.startByte;
                    // Type 4 skips the remote stat and opens at startByte; type 5 stats first so
                    // it can append after the existing remote data.
                    if (request.type == 4) request.state = 3;
					else if (request.type == 5) request.state = 1;
                    try
                    {
                        if (request.inputStream != null)
                        {
                            try
                            {
                                // A supplied stream is moved forward by startByte; a failure is
                                // only logged, and the upload continues from wherever the stream
                                // stands.
                                if (request.startByte > 0L)
                                    request.inputStream.skip(request.startByte);
                            }
                            catch (IOException ex)
                            {
                                this.events.fireLog(305,
                                                        "Failed to skip '" +
                                        request.startByte +
                                        "' bytes for upload stream.");
                            }
                            request.closeStream = this.events.isCloseStreamAfterTransfer();
                            try
                            {
                                // available() is only an estimate of what can be read without
                                // blocking, and its failure leaves fileSize at 0. For type 4,
                                // startByte is added so the size matches bytesSent, which also
                                // starts at startByte.
                                request.fileSize = request.inputStream.available() +
                                        ((request.type == 4) ? request.startByte : 0L);
                            }
                            catch (Exception exc)
                            {
                            }
                        }
                        else
                        {
                            request.inputStream = src;
                            request.closeStream = true;
                            // For a 10000-byte file and startByte 4000, type 4 gives fileSize
                            // 10000 with bytesSent starting at 4000. Type 5 gives 6000 with
                            // bytesSent starting at 0. Both finish when bytesSent equals fileSize.
                            request.fileSize = localSize[0] -
                                 ((request.type == 4) ? 0L :
                                                  request.startByte);
                        }
                        if (request.type == 4) request.bytesSent = request.startByte;
                    }
                    catch (BaseException ex)
                    {
                        try
                        {
                            request.closeStreams();
                        }
                        catch (BaseException be)
                        {
                        }
                        throw ex;
                    }
					String[] genericState = new String[]{""};
                    this.events.fireTransferStart(request.tag,0,request.localFile,
                                                        request.remoteFile,request.remoteDir,
                                                        genericState);
                    // Leaves the loop; the state set above is picked up on the next
                    // processRequests pass.
                    break;
                }
                case 1:
                {
                    String pathEx = request.remoteFile;
                    if (!pathEx.startsWith(SftpHelper.normalizePath(request.pathMode,
                            this.pathStyle))) pathEx =
                    SftpHelper.combinePath(request.pathMode,request.remoteDir,request.remoteFile);
                    // A failing stat is ignored below, so appending to a missing file starts at
                    // startByte.
                    ByteInput packet = SftpHelper.createPacket((byte)0x11);
                    packet.writeString(pathEx,this.getChannel().getCharset());
                    if (this.protocolVersion >= 4) packet.writeInt(0xffff);
                    request.addRequestId(this.sendPacket(packet));
                    request.state = 2;
                }
                case 2:
                {
                    if (request.responseCount() == 0)
                    {
                        this.getChannel().processEvents();
                        break;
                    }
                    int iresponse = request.firstRequestId();
                    ByteInput packet = request.firstResponse();
                    try
                    {
                        this.checkResponse(packet,105,0,iresponse,
                                           "Get file properties");
                        request.attributes = new ArchiveEntry(packet,this.protocolVersion);
                    }
                    catch (BaseException ex)
                    {
                    }
                    request.dropRequestId();
                    request.dropResponse();
                    request.state = 3;
                }
                case 3:
                    // The request type doubles as the open mode, 4 or 5, and is passed together
                    // with startByte.
                    request.addRequestId(this.sendPacket(SftpHelper.createOpenRequest(request.remoteDir,
                            request.remoteFile,request.type,
                            request.startByte,
                            this.protocolVersion,request.transferMode,request.overwrite,
                            request.pathMode,this.pathStyle,
                            this.getChannel().getCharset())));
                    request.state = 4;
                case 4:
                {
                    if (request.responseCount() == 0)
                    {
                        this.getChannel().processEvents();
                        break;
                    }
                    int iresponse = request.firstRequestId();
                    ByteInput packet = request.firstResponse();
                    this.checkResponse(packet,102,0,iresponse,
                                       "Open remote file");
                    request.handle = packet.readBinary();
                    // An append writes from the remote size found by the stat, read from the crc
                    // field, rather than from startByte.
                    if (request.type == 5 && request.attributes != null)
                        request.offset = request.attributes.crc;
                    this.startByte = 0L;
                    request.dropRequestId();
                    request.dropResponse();
                    request.state = 5;
                }
                case 5:
                    while (request.outstandingCount() < request.maxPendingRequests)
                    {
                        // With autoCreateDirs set, a timer started from queueDepth lets the loop
                        // keep polling a source that currently returns no data. The upload ends
                        // only once the timer has run out with nothing outstanding.
                        if (request.autoCreateDirs && request.timer == null)
                            request.timer = new DateFormatter().start(request.queueDepth);
                        // A fresh buffer is used for each chunk; the last one filled is what
                        // fireTransferProgress receives.
                        request.buffer = new byte[request.bufferSize];
                        try
                        {
                            int len = request.inputStream.read(request.buffer,0,request.buffer.length);
                            if (len > 0)
                            {
                                request.addRequestId(this.sendPacket(SftpHelper.createWriteRequest(request.handle,
                                        request.offset,request.buffer,
                                        0,len,
                                        request.transferMode,
                                        request.localNewline,
                                        request.remoteNewline)));
                                request.offset += len;
                                request.bytesSent += len;
                                continue;
                            }
                            // Even with no data read, polling continues while the timer still has
                            // time left.
                            if (request.autoCreateDirs && request.timer.remaining(DateFormatter.now()) > 0)
                            {
                                continue;
                            }
                            // The source is exhausted: close at once if nothing is outstanding,
                            // otherwise wait for the pending statuses first.
                            if (request.outstandingCount() == 0) request.state = 7;
                            else request.state = 6;
                        }
                        catch (IOException ex)
                        {
                            throw new BaseException(ex);
                        }
                        break;
                    }
                    // Leaving the loop with the state still 5 means maxPendingRequests writes are
                    // in flight, so the state moves to 6 to wait.
                    if (request.state != 5)
                        continue;
                    request.state = 6;
                case 6:
                    if (request.responseCount() == 0 || request.firstResponse().getIntAt(1) != request.firstRequestId())
                    {
                        this.getChannel().processEvents();
                    }
                    else
                    {
                        int iresponse = request.firstRequestId();
                        this.checkResponse(request.firstResponse(),101,0,iresponse,
                                           "Write remote file");
                        request.dropRequestId();
                        request.dropResponse();
                        // -1 is given when fileSize is 0 or autoCreateDirs is set; otherwise the
                        // percent follows bytesSent against fileSize.
                        int percent = (request.fileSize != 0L && !request.autoCreateDirs) ?
                                      (int)((double)request.bytesSent / request.fileSize * 100.0) : -1;
                        boolean[] cancelVals = new boolean[]{false};
                        this.events.fireTransferProgress(request.tag,0,request.localFile,
                                                            request.remoteFile,request.remoteDir,request.bytesSent,
                                                            percent,request.buffer,
                                                            cancelVals);
                        // Each confirmed write restarts the timer from queueDepth, so polling
                        // lasts that long past the last progress.
                        if (request.autoCreateDirs)
                            request.timer = new DateFormatter().start(request.queueDepth);
                        if (request.outstandingCount() == 0)
                        {
                            // More data is read while bytesSent differs from fileSize, or always
                            // in autoCreateDirs mode. A listener that sets the flag to true ends
                            // the upload with a close.
                            if (!cancelVals[0] &&
                                (request.bytesSent != request.fileSize ||
                                request.autoCreateDirs))
                            {
                                request.state = 5;
                                continue;
                            }
                            request.state = 7;
                            continue;
                        }
                    }
                    break;
                case 7:
                {
                    ByteInput packet = SftpHelper.createPacket((byte)0x04);
                    packet.writeBinary(request.handle);
                    request.addRequestId(this.sendPacket(packet));
                    request.state = 8;
                }
                case 8:
                {
                    if (request.responseCount() == 0)
                    {
                        this.getChannel().processEvents();
                        break;
                    }
                    int iresponse = request.firstRequestId();
                    ByteInput packet = request.firstResponse();
                    this.checkResponse(packet,101,0,iresponse,
                                       "Close file handle");
                    request.dropRequestId();
                    request.dropResponse();
                    // The handle is dropped before any time update, so createSetTimesPacket builds
                    // its path form.
                    request.handle = null;
                    if (this.readPacketType(packet) == 101)
                    {
                        if (request.preserveTimestamps)
                        {
                            request.state = 9;
                            continue;
                        }
                        request.state = 11;
                        continue;
                    }
                    break;
                }
                case 9:
                    // Remote times are taken from the local file's last-modified time.
                    request.addRequestId(this.sendPacket(this.createSetTimesPacket(request)));
                    request.state = 10;
                case 10:
                {
                    if (request.responseCount() == 0)
                    {
                        this.getChannel().processEvents();
                        break;
                    }
                    int iresponse = request.firstRequestId();
                    this.checkResponse(request.firstResponse(),101,0,iresponse,
                                       "Set file properties");
                    request.dropRequestId();
                    request.dropResponse();
                    request.state = 11;
                    break;
                }
                default:
                    break;
                }
                process = false;
            }
        }
        catch (Exception e)
        {
            if (e instanceof BaseException) request.error = (BaseException)e;
            else request.error = new BaseException(e);
            this.events.fireError(request.tag,request.error.getCode(),request.error.getMessage(),request.localFile,
                                        request.remoteFile);
            request.state = 11;
        }
        // Cleanup runs for every end: streams are closed and the transfer end fires. Only tagged
        // requests get the append or upload completion event.
        if (request.state == 11)
        {
            request.closeStreams();
            this.events.fireTransferEnd(request.tag,1,request.localFile,
                                                request.remoteFile,request.remoteDir);
            if (!ByteArrays.isEmpty(request.tag))
            {
                int errNo = (request.error == null) ? 0 : request.error.getCode();
                String errMsg = (request.error == null) ? "" : request.error.getMessage();
                if (request.type == 5)
                    this.events.fireAppendComplete(request.tag,errNo,
                                                        errMsg,request.localFile,
                                                        request.remoteFile,request.remoteDir);
                if (request.type == 4)
                    this.events.fireUploadComplete(request.tag,errNo,
                                                        errMsg,request.localFile,
                                                        request.remoteFile,request.remoteDir);
            }
            request.state = 99;
            this.removePendingRequest(request);
        }
    }

    /**
     * The type byte sits at offset 0 of every incoming packet, ahead of the request id.
     */
    protected byte readPacketType(ByteInput packet)
    {
        return packet.getByteAt(0);
    }

    /**
     * Server-side status reply. The client's id is written at offset 5 by hand, because sendPacket
     * only numbers packets in client mode. The message text comes from SftpHelper.statusMessage,
     * and the language tag follows it.
     */
    private void sendStatus(int iresponse, int code)
    {
        String errorMsg = SftpHelper.statusMessage(code);
        ByteInput packet = SftpHelper.createPacket((byte)101);
        packet.setIntAt(5,(long)iresponse);
        packet.writeInt(code);
        packet.writeString(errorMsg,"UTF8");
        packet.writeRawString(this.languageTag);
        this.sendPacket(packet);
    }

    /**
     * Server-side version exchange. A zero or negative client version counts as 1, and the reply
     * carries the lower of the client's version and maxProtocolVersion, so a client offering 6
     * against a maximum of 3 gets 3. Above 3 the reply adds a newline extension carrying
     * remoteNewline as text.
     */
    private void handleInit(ByteInput packet)
    {
        int clientVersion = packet.readInt();
        if (clientVersion <= 0) clientVersion = 1;
        this.serverProtocolVersion = Math.min(clientVersion,this.maxProtocolVersion);

	    this.getChannel().logInfo("Negotiated SFTP protocol draft version: " +
        	this.serverProtocolVersion);

        ByteInput response = SftpHelper.createPacket((byte)2);
        response.writeInt(this.serverProtocolVersion);
        if (this.serverProtocolVersion > 3)
		{
            response.writeRawString("newline");
            response.writeRawString(ByteArrays.toText(this.remoteNewline));
        }
        this.sendPacket(response);
    }

    private void handleRealPath(ByteInput packet)
    {
    }

    /**
     * Asks the server callback for a handle. Status 0, also the result when no server is attached,
     * returns the handle string in a handle reply; any other code returns a status reply.
     */
    private void handleOpenDir(ByteInput packet)
    {
        int iresponse = packet.readInt();
        String folderPath = packet.readString("UTF8");
        String[] folderHandle = new String[]{""};
        int[] status = new int[]{0};
        if (this.server != null)
            this.server.onOpenDirectory(folderPath,folderHandle,status);
        if (status[0] == 0)
		{
            ByteInput outPacket = SftpHelper.createPacket((byte)102);
            outPacket.setIntAt(5,(long)iresponse);
            outPacket.writeRawString(folderHandle[0]);
            this.sendPacket(outPacket);
        }
        else this.sendStatus(iresponse,status[0]);
    }

    private void handleReadDir(ByteInput packet)
    {
    }

    /**
     * Passes the handle to onClose and always answers with a status carrying the callback's code,
     * which is 0 when no server is attached.
     */
    private void handleClose(ByteInput packet)
    {
        int iresponse = packet.readInt();
        String handle = packet.readRawString();
        int[] status = new int[]{0};
        if (this.server != null)
            this.server.onClose(handle,status);
        this.sendStatus(iresponse,status[0]);
    }

    /**
     * Version 3 and lower carry no flags, so all bits of 65535 are assumed; fstat is true when the
     * request came as type 8. A zero status returns the attributes the callback filled.
     */
    private void handleStat(ByteInput packet)
    {
        int iresponse = packet.readInt();
        String path = packet.readString("UTF8");
        int flags = 65535;
        if (this.serverProtocolVersion > 3) flags = packet.readInt();
        boolean fstat = this.readPacketType(packet) == 8;
        int[] status = new int[]{0};
        ArchiveEntry fileAttrs = new ArchiveEntry();
        if (this.server != null)
            this.server.onStat(path,fstat,flags,fileAttrs,status);
        if (status[0] == 0)
		{
            ByteInput outPacket = SftpHelper.createPacket((byte)105);
            outPacket.setIntAt(5,(long)iresponse);
            fileAttrs.write(outPacket,this.serverProtocolVersion);
            this.sendPacket(outPacket);
        }
        else this.sendStatus(iresponse,status[0]);
    }

    /**
     * Removes the file through onRemove and answers with its status code.
     */
    private void handleRemove(ByteInput packet)
    {
        int iresponse = packet.readInt();
        String filePath = packet.readString("UTF8");
        int[] status = new int[]{0};
        if (this.server != null)
            this.server.onRemove(filePath,status);
        this.sendStatus(iresponse,status[0]);
    }

    /**
     * From version 4 a flags word follows the two paths and is passed on; older clients give 0.
     */
    private void handleRename(ByteInput packet)
    {
        int iresponse = packet.readInt();
        String oldPath = packet.readString("UTF8");
        String newPath = packet.readString("UTF8");
        int flags = 0;
        if (this.serverProtocolVersion > 3) flags = packet.readInt();
        int[] status = new int[]{0};
        if (this.server != null)
            this.server.onRename(oldPath,newPath,flags,status);
        this.sendStatus(iresponse,status[0]);
    }

    private void handleRemoveDir(ByteInput packet)
    {
        int iresponse = packet.readInt();
        String folderPath = packet.readString("UTF8");
        int[] status = new int[]{0};
        if (this.server != null)
            this.server.onRemoveDirectory(folderPath,status);
        this.sendStatus(iresponse,status[0]);
    }

    /**
     * The attribute block after the path is parsed with the agreed version and handed to
     * onMakeDirectory.
     */
    private void handleMakeDir(ByteInput packet)
    {
        int iresponse = packet.readInt();
        String folderPath = packet.readString("UTF8");
        ArchiveEntry fileAttrs = new ArchiveEntry(packet,this.serverProtocolVersion);
        int[] status = new int[]{0};
        if (this.server != null)
            this.server.onMakeDirectory(folderPath,fileAttrs,status);
        this.sendStatus(iresponse,status[0]);
    }

    /**
     * Type 10 is the handle form. The string read first is passed along with fsetstat set, so the
     * callback knows which form it got.
     */
    private void handleSetStat(ByteInput packet)
    {
        int iresponse = packet.readInt();
        String path = packet.readString("UTF8");
        boolean fsetstat = this.readPacketType(packet) == 10;
        ArchiveEntry fileAttrs = new ArchiveEntry(packet,this.serverProtocolVersion);
        int[] status = new int[]{0};
        if (this.server != null)
            this.server.onSetStat(path,fsetstat,fileAttrs,status);
        this.sendStatus(iresponse,status[0]);
    }

    /**
     * From version 5 a desired-access word precedes the open flags. The callback fills the handle
     * text, which is sent back in a handle reply when its status is 0.
     */
    private void handleOpen(ByteInput packet)
    {
        int iresponse = packet.readInt();
        String path = packet.readString("UTF8");
        int desiredAccess = 0;
        if (this.serverProtocolVersion >= 5) desiredAccess = packet.readInt();
		int openFlags = packet.readInt();
        ArchiveEntry fileAttrs = new ArchiveEntry(packet,this.serverProtocolVersion);
        int[] status = new int[]{0};
        String[] handle = new String[]{""};
        if (this.server != null)
            this.server.onOpen(path,desiredAccess,openFlags,fileAttrs,
                                handle,status);
        if (status[0] == 0)
		{
            ByteInput outPacket = SftpHelper.createPacket((byte)102);
            outPacket.setIntAt(5,(long)iresponse);
            outPacket.writeRawString(handle[0]);
            this.sendPacket(outPacket);
        }
        else this.sendStatus(iresponse,status[0]);
    }

    /**
     * A negative size gets status 5 without calling the server. A size above bufferSize is cut to
     * it, so a 65536-byte request with a 32768 buffer is served at most 32768 bytes. The reply
     * carries only the bytesRead the callback reports.
     */
    private void handleRead(ByteInput packet)
    {
        int iresponse = packet.readInt();
        String handle = packet.readRawString();
        long offset = packet.readLong();
        int size = packet.readInt();
        if (size < 0)
        {
            this.sendStatus(iresponse,5);
            return;
        }
        if (this.bufferSize > 0 && size > this.bufferSize) size = this.bufferSize;
        int[] status = new int[]{0};
        byte[] dataArray = new byte[size];
        int bytesRead = (this.server == null) ? 0 :
                        this.server.onRead(handle,offset,size,
                            dataArray,status);
        if (status[0] == 0)
		{
            ByteInput outPacket = SftpHelper.createPacket((byte)103);
            outPacket.setIntAt(5,(long)iresponse);
            outPacket.writeBinaryRange(dataArray,0,bytesRead);
            this.sendPacket(outPacket);
        }
        else this.sendStatus(iresponse,status[0]);
    }

    /**
     * The data arrives as a length-prefixed block; onWrite receives it with the offset, and the
     * reply is a status.
     */
    private void handleWrite(ByteInput packet)
    {
        int iresponse = packet.readInt();
        String handle = packet.readRawString();
        long offset = packet.readLong();
        byte[] dataArray = packet.readBinary();
        int[] status = new int[]{0};
        if (this.server != null)
            this.server.onWrite(handle,dataArray,offset,status);
        this.sendStatus(iresponse,status[0]);
    }

    private void handleExtended(ByteInput packet)
    {
    }

    /**
     * Writes the caller's buffer, one pipeline step per call. State 0 picks the open step or, when
     * a handle is already present, the write step; 1-2 open the file, 3 sends up to 5 writes and 4
     * checks one status. Returns false while a reply is awaited, so processRequests pumps the
     * transport.
     */
    private boolean continueWriteFile(SftpRequest request)
    {
        boolean allComplete = true;
        switch (request.state)
        {
        case 0:
            if (request.handle == null)
                request.state = 1;
            else
                request.state = 3; //  already open
            break;
        case 1:
	        request.addRequestId(this.sendPacket(SftpHelper.createOpenRequest(request.remoteDir,request.remoteFile,
				request.type,request.offset,this.protocolVersion,this.transferMode,2,this.pathMode,this.pathStyle,
				this.getChannel().getCharset())));
	        request.state = 2;
	        break;
        case 2:
        {
            if (request.responseCount() == 0)
			{
                allComplete = false;
				break;
            }
            int iresponse = request.firstRequestId();
            boolean success = true;
            ByteInput packet = request.firstResponse();
            try
            {
                this.checkResponse(packet,102,0,iresponse,
                                   "Open remote file");
            }
            catch (BaseException ex)
            {
                // A failed open closes any cached handle for the file and retries from state 1.
                // The sixth failure is thrown out of processRequests, and executeRequest then
                // removes the request.
                success = false;
                request.retryCount++;
                this.invalidateCacheEntry(request.remoteDir,request.remoteFile);
                if (request.retryCount > 5) throw ex;
            }
            if (success)
			{
                request.retryCount = 0;
                request.handle = packet.readBinary();
            }
            request.dropRequestId();
            request.dropResponse();
            if (success)
			{
                request.state = 3;
            }
            else
			{
                request.state = 1;
            }
            if (success)
			{
                // The new handle is cached under remoteDir plus remoteFile with the flag false;
                // continueReadFile uses true.
                this.putCache(request.remoteDir + request.remoteFile,false,request.handle);
            }
            break;
        }
        case 3:
            // At most 5 writes are kept in flight here, independent of maxPendingRequests.
            while (request.outstandingCount() < 5 && request.bytesSent < request.length)
			{
                try
                {
                    // Chunks are bufferSize long except the last. A 70000-byte buffer with a 32768
                    // chunk size goes out as 32768, 32768 and 4464 bytes, each read from
                    // request.buffer at bytesSent.
                    int writeSize = request.length - (int)request.bytesSent > this.bufferSize ?
                                        this.bufferSize :
                                        request.length - (int)request.bytesSent;
                    int sentRequestID = this.sendPacket(SftpHelper.createWriteRequest(request.handle,
                            request.offset,request.buffer,
                            (int)request.bytesSent,writeSize,
                            this.transferMode,this.localNewline,this.remoteNewline));
                    request.offset += writeSize;
                    request.bytesSent += writeSize;
                    request.addRequestId(sentRequestID);
                }
                catch (IOException ex)
                {
                }
            }
            request.state = 4;
            break;
        case 4:
        {
            int iresponse = request.firstRequestId();
            // The head status is handled only when the first response's id is at most the first
            // outstanding id.
            if (request.responseCount() != 0 &&
                iresponse >= request.firstResponse().getIntAt(1))
			{
                this.checkResponse(request.firstResponse(),101,0,iresponse,
                                   "Write remote file");
                request.dropRequestId();
                request.dropResponse();
                if (request.outstandingCount() == 0)
                {
                    // A finished write ends at state 99 without closing its handle, which stays in
                    // the cache.
                    if (request.bytesSent == request.length)
                    {
                        request.state = 99;
                        this.removePendingRequest(request);
                        break;
                    }
                    request.state = 3;
                }
                break;
            }
            allComplete = false;
            break;
        }
        default:
            break;
        }
        return allComplete;
    }

    /**
     * Fills request.buffer with length bytes read from baseOffset, one step per call like
     * continueWriteFile. States 1-2 open the file with up to five retries, 3 sends up to 5 reads
     * and 4 stores one reply.
     */
    private boolean continueReadFile(SftpRequest request)
    {
        boolean allComplete = true;
        switch (request.state)
        {
        case 0:
            if (request.handle == null)
                request.state = 1;
            else
                request.state = 3;
            break;
        case 1:
            request.addRequestId(this.sendPacket(SftpHelper.createOpenRequest(request.remoteDir,request.remoteFile,request.type,
                                    request.offset,this.protocolVersion,this.transferMode,this.overwrite,this.pathMode,
                                    this.pathStyle,this.getChannel().getCharset())));
            request.state = 2;
            break;
        case 2:
        {
            if (request.responseCount() == 0)
			{
                allComplete = false;
				break;
            }
            int iresponse = request.firstRequestId();
            boolean success = true;
            ByteInput packet = request.firstResponse();
            try
            {
                this.checkResponse(packet,102,0,iresponse,
                                   "Open remote file");
            }
            catch (BaseException ex)
            {
                success = false;
                this.invalidateCacheEntry(request.remoteDir,request.remoteFile);
                request.retryCount++;
                if (request.retryCount > 5) throw ex;
            }
            if (success)
			{
                request.retryCount = 0;
                request.handle = packet.readBinary();
            }
            request.dropRequestId();
            request.dropResponse();
            if (success)
			{
                request.state = 3;
            }
            else
			{
                request.state = 1;
            }
            if (success)
			{
                this.putCache(request.remoteDir + request.remoteFile,true,request.handle);
            }
            break;
        }
        case 3:
            // The window is counted from baseOffset. With baseOffset 1000, length 50000 and a
            // 32768 chunk size, reads go out for 32768 bytes at 1000 and 17232 bytes at 33768.
            while (request.outstandingCount() < 5 &&
                    request.offset - request.baseOffset < request.length)
			{
                int readSize = (int)((this.bufferSize < request.length + request.baseOffset - request.offset) ?
                        this.bufferSize :
                        request.length + request.baseOffset - request.offset);
                int sentRequestID = this.sendPacket(SftpHelper.createReadRequest(request.handle,
                                   request.offset,readSize));
                request.offset += readSize;
                request.addRequestId(sentRequestID);
            }
            request.state = 4;
            break;
        case 4:
        {
            int iresponse = request.firstRequestId();
            if (request.responseCount() != 0 &&
                iresponse >= request.firstResponse().getIntAt(1))
			{
                ByteInput packet = request.firstResponse();
                this.checkResponse(packet,103,1,iresponse,
                                   "Read remote file");
                if (packet.getByteAt(0) == 103)
                {
                    int size = packet.readInt();
                    // Data is placed at bytesReceived, so replies must arrive in request order for
                    // the buffer to match the file.
                    packet.readInto(request.buffer,request.bytesReceived,size);
                    request.bytesReceived += size;
                }
                request.dropResponse();
                request.dropRequestId();
                if (request.outstandingCount() == 0)
                {
                    // Reading continues while neither all bytes have arrived nor all have been
                    // requested. A short reply near end of file still ends the request once every
                    // read has been sent.
                    if (request.bytesReceived != request.length &&
                        request.offset - request.baseOffset != request.length)
                    {
                        request.state = 3;
                        break;
                    }
                    request.state = 99;
                    this.removePendingRequest(request);
                }
                break;
            }
            allComplete = false;
            break;
        }
        default:
            break;
        }
        return allComplete;
    }

    /**
     * Adds a trailing "/" unless the path is empty or already ends with one, so "docs" becomes
     * "docs/".
     */
    private String appendSlash(String pathName)
    {
        if (ByteArrays.isEmpty(pathName) ||
            pathName.endsWith("/")) return pathName;
        return pathName + "/";
    }

    /**
     * Blocking canonicalization. On success the request's remoteDir holds the server's answer,
     * always ending in the separator; errors are thrown by executeRequest.
     */
    private String canonicalizePath(String pathName)
    {
        SftpRequest request = this.createRequest(22);
        request.remoteDir = pathName;
        this.executeRequest(request);
        return request.remoteDir;
    }

    /**
     * Sends a type-16 request, the type handleRealPath serves on the server side, and takes the
     * first name of the reply.
     */
    private void processCanonicalize(SftpRequest request)
    {
        done:
        {
            try
            {
                switch (request.state)
                {
                case 0:
                {
                    ByteInput packet = SftpHelper.createPacket((byte)16);
                    packet.writeString(request.remoteDir,this.getChannel().getCharset());
                    // Control values 2 and 3 are sent as an extra byte; any other value sends the
                    // plain path.
                    if (request.realPathControl == 2 ||
                        request.realPathControl == 3)
                        packet.writeByte((byte)request.realPathControl);
                    request.addRequestId(this.sendPacket(packet));
                    request.state = 2;
                    break;
                }
                case 2:
                    break;
                default:
                    break done;
                }
                if (request.responseCount() == 0)
                {
                    this.getChannel().processEvents();
                }
                else
                {
                    int iresponse = request.firstRequestId();
                    ByteInput packet = request.firstResponse();
                    // Status 2 passes checkResponse and is then turned into error 1106 naming the
                    // missing path.
                    this.checkResponse(packet,104,2,iresponse,
                                       "Canonicalize path");
                    request.dropRequestId();
                    request.dropResponse();
                    if (packet.getIntAt(5) == 2)
                    {
                        String message = "Cannot resolve path \"" + request.remoteDir +
                                         "\": path does not exist.";
                        throw new BaseException(1106,message);
                    }
                    packet.readInt();
                    request.remoteDir = packet.readString(this.getChannel().getCharset());
                    if (!request.remoteDir.endsWith(PathConstants.SEPARATOR))
                        request.remoteDir = request.remoteDir + PathConstants.SEPARATOR;
                    request.state = 11;
                }
            }
            catch (Exception e)
            {
                if (e instanceof BaseException)
                    request.error = (BaseException)e;
                else request.error = new BaseException(e);
                this.events.fireError(request.tag,request.error.getCode(),request.error.getMessage(),request.localFile,
                                            request.remoteFile);
                request.state = 11;
            }
        }
        if (request.state == 11)
        {
            request.state = 99;
            this.removePendingRequest(request);
        }
    }

    /**
     * Finishes a cache-close request as soon as its reply is routed: the status is checked and the
     * request removed. Before the reply arrives it does nothing. A failing status throws out of
     * processRequests.
     */
    private void runCloseFileHandle(SftpRequest request)
    {
        switch (request.state)
        {
        case 2:
            if (request.responseCount() == 0)
			{
                break;
            }
            this.checkResponse(request.firstResponse(),101,0,request.firstRequestId(),"Close file handle");
            request.dropRequestId();
            request.dropResponse();
            this.removePendingRequest(request);
            break;
        default:
            break;
        }
    }

    /**
     * Builds the packet that sets remote times after an upload. From version 4, while a handle is
     * still open, it uses the handle form type 10; otherwise type 9 with remotePath joined to the
     * file name. All times come from the local file's lastModified, which Java gives in
     * milliseconds. A failure is logged as 1100, and the packet is returned as far as it was
     * built.
     */
    private ByteInput createSetTimesPacket(SftpRequest request)
    {
        ByteInput filePacket = null;
        try
        {
            if (this.protocolVersion >= 4 && request.handle != null)
			{
                filePacket = SftpHelper.createPacket((byte)0x0a);
                filePacket.writeBinary(request.handle);
            }
            else
			{
                String pathEx = SftpHelper.combinePath(this.pathMode,
                            this.remotePath,request.remoteFile);
                filePacket = SftpHelper.createPacket((byte)0x09);
                filePacket.writeString(pathEx,this.getChannel().getCharset());
            }
            ArchiveEntry fileAttrs = new ArchiveEntry();
            File file = new File(request.localFile);
            fileAttrs.setFlags(56);
            fileAttrs.setCtime(file.lastModified());
            // flags 56 send every time field: access (and create) time take the same time
            fileAttrs.setMtime(file.lastModified());
            fileAttrs.setAtime(file.lastModified());
            fileAttrs.write(filePacket,this.protocolVersion);
        }
        catch (Exception e)
        {
            this.events.fireLog(1100,
                                            "Failed to set remote file times. (" +
                                    BaseException.describe(e) +
                                    ")");
        }
        return filePacket;
    }

    /**
     * Sets the local file's last-modified time from the first argument when it is positive; the
     * other two arguments are not used. A thrown failure is logged under 1100.
     */
    private void applyLastModified(String localFile, long lastModifiedSeconds, long accessTime, long createTime)
    {
        File f = new File(localFile);
        if (lastModifiedSeconds > 0L)
        {
            try
            {
                f.setLastModified(lastModifiedSeconds);
            }
            catch (Exception e)
            {
                this.events.fireLog(1100,
                                                    "Failed to set last modified time. (file: " +
                                            localFile +
                                            ")");
            }
        }
    }

    /**
     * Sends one packet and returns its request id, which is 0 for the init packet and in server
     * mode. It first blocks, holding the lock and pumping events, until the channel is ready. It
     * then writes the length prefix, stamps the next id after the type byte and sends; finally it
     * traces the packet and wakes waiters on the lock.
     */
    private int sendPacket(ByteInput packet)
    {
        int iresponse;
        synchronized (this.lock)
        {
            while (!this.getChannel().isReady())
			{
                if (this.getChannel() != null)
				{
                    this.getChannel().processEvents();
                }
            }
            iresponse = 0;
        }
        try
        {
            // The first 4 bytes take the length of everything after them.
            packet.setIntAt(0,(long)(packet.getLength() - 4));
            // Byte 4 is the type; type 1, the init packet, carries no id.
            if (this.clientMode &&
                packet.getByteAt(4) != 1)
			{
                iresponse = ++this.lastRequestId;
                packet.setIntAt(5,(long)iresponse);
            }
            this.sendData(packet.getBuffer(),0,packet.getLength());
            return iresponse;
        }
        finally
        {
            if (this.clientMode)
			{
                if (this.getChannel() instanceof SftpClient)
				{
                	((SftpClient)this.getChannel()).logPacket(packet,true);
            	}
	            else
	            {
                    ((SftpConnection)this.getChannel()).tracePacket(packet,true);
	            }
            }
            else if (this.server != null)
                this.server.tracePacket(packet,true);
            synchronized (this.lock)
            {
                CollectionUtil.notifyOn(this.lock);
            }
        }
    }

    /**
     * Validates a reply. It must carry the expected id unless it is a version reply, type 2, which
     * has none. When expectedCode is not -1, a status reply passes only with code 0 or
     * expectedCode, and any other type must equal responseType. A failing status throws 1103 with
     * the server's message; a wrong id or type throws 1105. It then waits for the remote window
     * and traces the packet either way.
     */
    private void checkResponse(ByteInput data, int responseType, int expectedCode, int expectedId, String subject)
    {
        // After rewinding and reading, the caller's reader sits after the id (after the type for a
        // version reply), and for a passing status also after its code.
        data.rewind();
        byte action = data.readByte();
        try
        {
            if (action != 2)
			{
                int iresponse = data.readInt();
                if (iresponse != expectedId)
				{
                    String message = subject + " failed: received invalid response from server (expected response id " +
                                     expectedId + "; received " + iresponse +
                                     ").";
                    throw new BaseException(1105,message);
                }
            }

            if (expectedCode != -1)
			{
                if (action == 101)
				{
                    int code = data.readInt();
                    if (code != 0 &&
                        code != expectedCode)
					{
                        String statusMessage;
                        // Versions 3 and up carry a message string; older ones get a stock text
                        // for the code.
                        if (this.protocolVersion > 2)
                            statusMessage = data.readString(this.getChannel().getCharset());
                        else statusMessage = SftpHelper.statusMessage(code);
                        String message = subject + " failed [" + code + "]";
                        if (statusMessage != null &&
                            statusMessage.length() > 0)
                            message += ": " + statusMessage;
                        if (!message.endsWith(".")) message += ".";
						throw new BaseException(1103,message);
                    }
                }
                else if (action != responseType)
				{
                    String message = subject + " failed: received invalid response from server (expected response type " +
                                     responseType + "; received " +
                                     action +
                                     ").";
                    throw new BaseException(1105,message);
                }
            }
            // Before returning, blocks while the peer's window is closed, pumping the transport
            // until it opens.
            while (this.getRemoteWindowSize() <= 0L)
            {
                if (this.getChannel() != null)
                    this.getChannel().processEvents();
            }
        }
        finally
        {
            if (this.clientMode)
			{
               if (this.getChannel() instanceof SftpClient)
				{
                    ((SftpClient)this.getChannel()).logPacket(data,false);
                }
	            else
	            {
					((SftpConnection)this.getChannel()).tracePacket(data,false);
	            }
            }
            else if (this.server != null)
                this.server.tracePacket(data,false);
        }
    }

    /**
     * Binds to a client: takes its lock and event sink, forces UTF8 and clears leftover state. It
     * then opens the subsystem and, when resolveInitialPath is on, replaces remotePath with its
     * canonical form. A failure there is rethrown with its code and a message naming the path.
     */
    @Override
    public void attach(SftpClient client)
    {
        super.attach(client);
        this.events = client;
        this.lock = client.lock;
        client.setEncoding("UTF8");
        this.pendingRequests.clear();
        this.incomingPackets.clear();
        this.cache.clear();
        this.openSubsystem((SshClient)client);
        if (this.resolveInitialPath)
		{
            try
            {
                this.remotePath = this.canonicalizePath(this.appendSlash(this.remotePath));
            }
            catch (BaseException ex)
            {
                String message = "Could not resolve initial remote path \"" +
                                 this.remotePath + "\": " + ex.getMessage();
                throw new BaseException(ex.getCode(),
                                        message);
            }
        }
    }

    /**
     * The new request copies the channel's settings through initRequest, so later setter calls do
     * not change it, and is queued at once. It runs only when processRequests or executeRequest
     * drives it.
     */
    public SftpRequest createRequest(int requestCode)
    {
        SftpRequest request = new SftpRequest();
        request.type = requestCode;
        this.initRequest(request);
        this.addPendingRequest(request);
        return request;
    }

    /**
     * Blocks by calling processRequests until the request reaches state 99, failing fast when the
     * channel closes or the connection drops. Clearing the tag first keeps the process methods
     * from firing completion events; the result reaches the caller directly or as the thrown
     * error.
     */
    public void executeRequest(SftpRequest request)
    {
        request.tag = "";
        try
        {
            while (request.state != 99)
			{
                if (this.isClosed())
				{
                    throw new BaseException("Channel is closed.");
                }
                if (!this.getChannel().isConnected())
				{
                    throw new BaseException("Connection disconnected.");
                }
                this.processRequests();
            }
        }
		catch (BaseException ex)
		{
            this.removePendingRequest(request);
            throw ex;
        }
        if (request.error != null)
		{
            this.removePendingRequest(request);
            throw request.error;
        }
    }

    /**
     * Copies the channel's settings into the request; caseSensitive takes verifyTransfers. The tag
     * comes from the event sink, so events must already be set.
     */
    public void initRequest(SftpRequest request)
    {
        request.autoCreateDirs = this.autoCreateDirs;
        request.caseSensitive = this.verifyTransfers;
        request.overwrite = this.overwrite;
        request.preserveTimestamps = this.preserveTimestamps;
        request.pathMode = this.pathMode;
        request.followSymlinks = this.followSymlinks;
        request.maxProtocolVersion = this.maxProtocolVersion;
        request.bufferSize = this.bufferSize;
        request.maxPendingRequests = this.maxPendingRequests;
        request.queueDepth = this.queueDepth;
        request.transferMode = this.transferMode;
        request.byteLimit = this.byteLimit;
        request.fileFilter = this.fileFilter;
        request.dateFormat = this.dateFormat;
        request.localFile = this.localFile;
        request.startByte = this.startByte;
        request.realPathControl = this.realPathControl;
        request.remoteDir = this.remotePath;
        request.remoteFile = this.remoteFileName;
        request.outputStream = this.outputStream;
        request.inputStream = this.inputStream;
        request.localNewline = this.localNewline;
        request.remoteNewline = this.remoteNewline;
        request.state = 0;
        request.tag = this.events.newRequestTag();
    }

    /**
     * Opens the channel and asks for exec of execCommand when set, otherwise for the sftp
     * subsystem; if that request fails, a shell is tried. It then sends init with
     * maxProtocolVersion, pumps until the first packet arrives, checks it as a version reply and
     * keeps the lower version. Above 3 it scans the extension pairs for "newline" and adopts its
     * value as remoteNewline.
     */
    protected void openSubsystem(SshClient client)
    {
        ((SshTransport)client).sendChannelOpen((SshChannel)this,(Object[])null);
        try
        {
            if (!ByteArrays.isEmpty(this.execCommand)) client.requestChannelService(this,
                                                            "exec",this.execCommand);
            else client.requestChannelService(this,"subsystem","sftp");
        }
        catch (BaseException ex)
        {
            client.logInfo("Request for sftp subsystem failed; attempting fallback.");
            client.requestChannelService((SshChannel)this,"shell",(String)null);
        }

        ByteInput packet = SftpHelper.createPacket((byte)1);
        packet.writeInt(this.maxProtocolVersion);
        // The init packet gets no id, so 0 is returned, and checkResponse skips the id test for
        // the version reply.
        int iresponse = this.sendPacket(packet);
        while (this.incomingCount() == 0)
		{
            client.processEvents();
        }
        ByteInput response = this.peekIncoming();
        this.removeFirstIncoming();
        this.checkResponse(response,2,0,iresponse,
                           "FXP initialization");
        this.protocolVersion = response.readInt();
        this.protocolVersion = Math.min(this.maxProtocolVersion,this.protocolVersion);
        if (this.protocolVersion > 3)
		{
            while (response.getPosition() < response.getLength())
			{
                String extType = response.readRawString();
                String extData = response.readRawString();
                if (extType.equals("newline"))
				{
                    this.remoteNewline = ByteArrays.parseBytes(extData);
                    break;
                }
            }
        }

        client.logInfo("Negotiated SFTP protocol draft version: " +
                                    this.protocolVersion);
        // The channel is marked connected only after the version is known.
        this.connected = true;
    }

}
