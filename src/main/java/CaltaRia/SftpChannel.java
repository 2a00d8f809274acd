package CaltaRia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class SftpChannel extends SshDataChannel {

    private boolean clientMode = true;
    private boolean overwrite = false;
    private boolean pathMode = false;
    private int protocolVersion = 0;
    private int maxProtocolVersion = 3;
    private int transferMode = 0;
    private int bufferSize = 0;
    private byte[] localNewline = Newlines.LOCAL_DEFAULT;
    private byte[] remoteNewline = Newlines.REMOTE_DEFAULT;
    private boolean processing = false;
    private int lastRequestId = 0;

    private Vector pendingRequests = new Vector<>();

    private Vector incomingPackets = new Vector<>();
    private Object lock = null;
    private int cacheTimeoutMs = 5000;
    private long cacheExpiry = 0L;
    private Hashtable cache = new Hashtable<>();
    private int readState = 0;
    private byte[] lengthBuf = null;
    private int lengthBufPos = 0;
    private int payloadLength = 0;
    private byte[] payloadBuf = null;
    private int payloadPos = 0;
    private boolean draining = false;
    private int serverProtocolVersion;
    private String languageTag = "";
    private SftpServerConnection server = null;
    private SftpComponent events = null;
    private boolean autoCreateDirs = false;
    private boolean preserveTimestamps = false;
    private boolean followSymlinks = false;
    private boolean resolveInitialPath = true;
    private boolean verifyTransfers = true;
    private int realPathControl = 1;
    private int queueDepth = 1;
    private int maxPendingRequests = 8;
    private long startByte = 0L;
    private long byteLimit = 0L;
    private long availableBytes = 0L;
    private long totalBytes = 0L;
    private String remotePath = "";
    private String remoteFileName = "";
    private String localFile = "";
    private String fileFilter = "";
    private String dateFormat = "";
    private String execCommand = "";
    private ArchiveEntry cachedAttributes = null;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    private ArchiveEntry currentEntryAttributes = null;
    private byte[] directoryHandle = null;
    private int cacheLifetimeMs = 2000;

    SftpChannel(String label)
    {
        super(label);

        this.pendingRequests.clear();
        this.incomingPackets.clear();
        this.cache.clear();

        this.dataChannel = true;
        this.lengthBuf = new byte[4];
        this.setBufferSize(32768);
        this.clientMode = true;
        this.remotePath = ".";
    }

    SftpChannel(SshTransport channel, String channelType,
    					String label)
    {
        super(channel,channelType,label);

        this.pendingRequests.clear();
        this.incomingPackets.clear();
        this.cache.clear();

        this.dataChannel = true;
        this.lengthBuf = new byte[4];
        this.lock = channel.lock;
        this.clientMode = !(channel instanceof SftpServerConnection);
        if (channel instanceof SftpComponent) this.events = (SftpComponent)channel;
        if (channel instanceof SftpServerConnection) this.server = (SftpServerConnection)channel;
    }

    public void setTextMode(boolean value)
    {
        this.overwrite = value;
    }

    public void setPreserveTimes(boolean value)
    {
        this.pathMode = value;
    }

    public void setMaxProtocolVersion(int value)
    {
        this.maxProtocolVersion = value;
    }

    public void setFilePermissions(int value)
    {
        this.transferMode = value;
    }

    public void setBufferSize(int value)
    {
        this.bufferSize = Math.max(4096,Math.min(value,131072));
        this.payloadBuf = new byte[Math.max(this.bufferSize + 256,32768)];
    }

    public void setClientIdBytes(byte[] value)
    {
        this.localNewline = value;
    }

    public void setClientId(String value)
    {
        this.localNewline = ByteArrays.parseBytes(value);
    }

    public void setServerId(String value)
    {
        this.remoteNewline = ByteArrays.parseBytes(value);
    }

    public void setRemotePath(String value)
    {
        this.remotePath = value;
    }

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

    public void queueIncomingPacket(ByteInput packet)
    {
        synchronized (this.lock)
        {
            this.incomingPackets.addElement(packet);
        }
    }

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
        this.cache.remove(path + cacheKey);
        synchronized (this.lock)
        {
            this.sendCachedPacket(handleBuf);
        }
    }

    public void invalidateCacheEntry(String folderPath, String entryName)
    {
        String normalizedPath = entryName;
        if (!normalizedPath.startsWith(SftpHelper.normalizePath(this.pathMode,this.pathStyle)))
		{
            normalizedPath = SftpHelper.combinePath(this.pathMode,folderPath,entryName);
        }
        this.invalidateCache(normalizedPath);
    }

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

    private void putCache(String path, boolean attrsOnly, byte[] handleBuf)
    {
        ByteChunk ce = new ByteChunk(handleBuf);
        ce.timestamp = System.currentTimeMillis() + this.cacheTimeoutMs;
        CollectionUtil.put(this.cache,path + attrsOnly,ce);
    }

    private byte[] getCache(String path, boolean attrsOnly)
    {
        ByteChunk ce = (ByteChunk)CollectionUtil.get(this.cache,path + attrsOnly);
        if (ce == null) return null;
        ce.timestamp = System.currentTimeMillis() + this.cacheTimeoutMs;
        return ce.data;
    }

	private Vector evictExpiredCache()
	{
	    if (System.currentTimeMillis() < this.cacheExpiry && this.cache.size() < 500) return null;
	    long expiry = 0L;
	    Vector removedHandleBufs = new Vector<>();
	    do
		{
	        SimpleEnumeration cacheKeys = CollectionUtil.keys(this.cache);
	        while (cacheKeys.hasMoreElements())
			{
	            String cacheKey = (String)cacheKeys.nextElement();
	            ByteChunk ce = (ByteChunk)CollectionUtil.get(this.cache,cacheKey);
	            if (System.currentTimeMillis() + expiry > ce.timestamp)
				{
	                this.cache.remove(cacheKey);
	                removedHandleBufs.add(ce.data);
	            }
	        }
	        expiry += 500L;
	    } while (this.cache.size() > 500);
	    this.cacheExpiry = System.currentTimeMillis() + this.cacheLifetimeMs;
	    return removedHandleBufs;
    }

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

    private void flushCacheEvictions()
    {
        Vector list = this.evictExpiredCache();
        for (int i = 0; list != null && i < list.size(); i++)
		{
            this.sendCachedPacket((byte[])list.get(i));
        }
    }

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
	            int lenAvail = Math.min(len,4 - this.lengthBufPos);
	            packetData.readInto(this.lengthBuf,this.lengthBufPos,lenAvail);
	            this.lengthBufPos += lenAvail;
	            len -= lenAvail;
	            if (this.lengthBufPos < 4) break;
	            this.payloadLength = ByteArrays.readInt(this.lengthBuf,0);
	            if (this.payloadLength < 1)
	            {
	                this.lengthBufPos = 0;
	                throw new BaseException(1105,"Invalid SFTP packet length: " + this.payloadLength + ".");
	            }
	            this.payloadPos = 0;
	            this.readState = 1;
	            break;
	        default:
	            int payloadAvail = Math.min(len,this.payloadLength - this.payloadPos);
	            this.ensurePayloadCapacity(this.payloadPos + payloadAvail);
	            packetData.readInto(this.payloadBuf,this.payloadPos,payloadAvail);
	            this.payloadPos += payloadAvail;
	            len -= payloadAvail;
	            if (this.payloadPos == this.payloadLength)
	            {
	                ByteInput packet = new ByteInput(this.payloadBuf,0,this.payloadLength);
	                packet.readByte();
	                this.queueIncomingPacket(packet);
	                if (!this.clientMode) this.dispatchIncomingPackets();
	                this.lengthBufPos = 0;
	                this.readState = 0;
	            }
	            break;
	        }
	    }
	}

	private void ensurePayloadCapacity(int required)
	{
	    int current = (this.payloadBuf == null) ? 0 : this.payloadBuf.length;
	    if (required <= current) return;
	    long grownSize = Math.max((long)current * 2L,(long)required);
	    byte[] grown = new byte[(int)Math.min((long)this.payloadLength,grownSize)];
	    if (this.payloadBuf != null) System.arraycopy(this.payloadBuf,0,grown,0,this.payloadPos);
	    this.payloadBuf = grown;
	}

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
	            if (this.server != null) this.server.tracePacket(packet,false);
	            switch (this.readPacketType(packet))
	            {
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
	            case 8:
	            case 17:
	                this.handleStat(packet);
	                break;
	            case 9:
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

    @Override
    public void processRequests()
    {
        if (this.getChannel() == null) return;
        boolean allComplete;
        synchronized (this.lock)
        {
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
                int requestId = packet.getIntAt(1);
                for (int j = 0; j < this.pendingCount(); j++)
                {
                    SftpRequest qr = this.getPendingRequest(j);
					if (qr.matchesRequestId(requestId))
					{
	                    qr.addResponse(packet);
	                    if (qr.type == 19) this.runCloseFileHandle(qr);
	                    break;
                    }
                }
            }
            synchronized (this.lock)
            {
                for (int i = this.pendingCount() - 1; i >= 0; i--)
                {
                    SftpRequest qr = this.getPendingRequest(i);
                    if (this.pendingError != null) qr.error = this.pendingError;
                    switch (qr.type)
                    {
                    case 3:
                        this.processDownload(qr);
                        break;
                    case 4:
                    case 5:
                        this.processUpload(qr);
                        break;
                    case 6:
                        this.processDeleteFile(qr);
                        break;
                    case 7:
                        this.processRenameFile(qr);
                        break;
                    case 8:
                        this.processListDirectory(qr);
                        break;
                    case 9:
                        this.processMakeDirectory(qr);
                        break;
                    case 10:
                        this.processRemoveDirectory(qr);
                        break;
                    case 12:
                        this.processSetAttributes(qr);
                        break;
                    case 13:
                        this.processGetAttributes(qr);
                        break;
                    case 14:
                        this.processCreateFile(qr);
                        break;
                    case 16:
                        this.processDiskSpace(qr);
                        break;
                    case 17:
                        if (!this.continueReadFile(qr)) allComplete = false;
                        break;
                    case 18:
                        if (!this.continueWriteFile(qr)) allComplete = false;
                        break;
                    case 20:
                        this.processFileExists(qr);
                        break;
                    case 21:
                        this.processReadLink(qr);
                        break;
                    case 22:
                        this.processCanonicalize(qr);
                        break;
                    case 23:
                        this.processOpenDirectory(qr);
                        break;
                    case 24:
                        this.processOpenFile(qr);
                        break;
                    case 25:
                        this.processCloseHandle(qr);
                        break;
                    default:
                        break;
                    }
                }
                this.pendingError = null;
                this.flushCacheEvictions();
            }
        }
        finally
        {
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

    public void changeRemoteDirectory(String path)
    {
        if (path == null || path.length() == 0) path = ".";
        if (!ByteArrays.isEmpty(this.remotePath)) path = SftpHelper.combinePath(this.pathMode,
                                                             this.remotePath,path);
        if (this.getChannel() != null && this.getChannel().isConnected() && this.resolveInitialPath)
            path = this.canonicalizePath(this.appendSlash(path));
        this.setRemotePath(path);
    }

    public void cancelOperation(String tag)
    {
        synchronized (this.lock)
        {
            int j = this.pendingCount() - 1;
            while (j >= 0)
            {
                SftpRequest qr = this.getPendingRequest(j);
                if (tag.equals(qr.tag))
                {
                    qr.error = new BaseException(1040,
                                             "Operation has been canceled.");
                    break;
                }
                j--;
            }
        }
    }

    public String createFile(boolean sync)
    {
        SftpRequest qr = this.createRequest(14);
        String tag = null;

        if (sync)
        {
            tag = qr.tag;
        }
        else
        {
            this.executeRequest(qr);
            tag = "";
        }
        return tag;
    }

    private void processCreateFile(SftpRequest qr)
    {
        done:
        {
            try
            {
                if (qr.error != null) throw qr.error;
                switch (qr.state)
                {
                case 0:
                {
                    String filePathEx = qr.remoteFile;
                    if (!qr.remoteFile.startsWith(SftpHelper.normalizePath(qr.pathMode,this.pathStyle))) filePathEx =
                    SftpHelper.combinePath(qr.pathMode,qr.remoteDir,qr.remoteFile);
                    qr.addRequestId(this.sendPacket(SftpHelper.createOpenRequest(qr.remoteDir,filePathEx,
                        qr.type,0L,this.protocolVersion,qr.transferMode,qr.overwrite,qr.pathMode,this.pathStyle,
                        this.getChannel().getCharset())));
                    qr.state = 2;
                }
                case 2:
                {
                    if (qr.responseCount() == 0)
                    {
                        this.getChannel().processEvents();
                        break done;
                    }
                    int iresponse = qr.firstRequestId();
                    ByteInput packet = qr.firstResponse();
                    this.checkResponse(packet,102,0,iresponse,"Open remote file");
                    qr.handle = packet.readBinary();
                    qr.dropRequestId();
                    qr.dropResponse();
                    qr.state = 7;
                }
                case 7:
                {
                    ByteInput packet = SftpHelper.createPacket((byte)0x04);
                    packet.writeBinary(qr.handle);
                    qr.addRequestId(this.sendPacket(packet));
                    qr.state = 8;
                    break;
                }
                case 8:
                    break;
                default:
                    break done;
                }
                if (qr.responseCount() == 0)
                {
                    this.getChannel().processEvents();
                }
                else
                {
                    int iresponse = qr.firstRequestId();
                    this.checkResponse(qr.firstResponse(),101,0,iresponse,"Close file handle");
                    qr.dropRequestId();
                    qr.dropResponse();
                    qr.state = 11;
                }
            }
            catch (Exception e)
            {
                if (e instanceof BaseException) qr.error = (BaseException)e;
                else qr.error = new BaseException(e);
                this.events.fireError(qr.tag,qr.error.getCode(),qr.error.getMessage(),qr.localFile,
                                            qr.remoteFile);
                qr.state = 11;
            }
        }
        if (qr.state == 11)
        {
            if (!ByteArrays.isEmpty(qr.tag))
            {
                int errNo = (qr.error == null) ? 0 : qr.error.getCode();
                String errMsg = (qr.error == null) ? "" : qr.error.getMessage();
                this.events.fireFileCreated(qr.tag,errNo,errMsg,qr.remoteFile,qr.remoteDir);
            }
            qr.state = 99;
            this.removePendingRequest(qr);
        }
    }

    public String deleteFile(boolean sync)
    {
        SftpRequest qr = this.createRequest(6);
        String tag = null;

        if (sync)
        {
            tag = qr.tag;
        }
        else
        {
            this.executeRequest(qr);
            tag = "";
        }
        return tag;
    }

    private void processDeleteFile(SftpRequest qr)
    {
        done:
        {
            try
            {
                if (qr.error != null) throw qr.error;
                switch (qr.state)
                {
                case 0:
                {
                    String filePathEx = qr.remoteFile;
                    if (!qr.remoteFile.startsWith(SftpHelper.normalizePath(qr.pathMode,this.pathStyle))) filePathEx =
                    SftpHelper.combinePath(qr.pathMode,qr.remoteDir,qr.remoteFile);
                    ByteInput packet = SftpHelper.createPacket((byte)0x0d);
                    packet.writeString(filePathEx,this.getChannel().getCharset());
                    qr.addRequestId(this.sendPacket(packet));
                    qr.state = 2;
                    break;
                }
                case 2:
                    break;
                default:
                    break done;
                }
                if (qr.responseCount() == 0)
                {
                    this.getChannel().processEvents();
                }
                else
                {
                    int iresponse = qr.firstRequestId();
                    this.checkResponse(qr.firstResponse(),101,0,iresponse,
                                       "File delete");
                    qr.dropRequestId();
                    qr.dropResponse();
                    qr.state = 11;
                }
            }
            catch (Exception e)
            {
                if (e instanceof BaseException) qr.error = (BaseException)e;
                else qr.error = new BaseException(e);
                this.events.fireError(qr.tag,qr.error.getCode(),qr.error.getMessage(),qr.localFile,
                                            qr.remoteFile);
                qr.state = 11;
            }
        }
        if (qr.state == 11)
        {
            int errNo = (qr.error == null) ? 0 : qr.error.getCode();
            String errMsg = (qr.error == null) ? "" : qr.error.getMessage();
            if (!ByteArrays.isEmpty(qr.tag))
                this.events.fireFileDeleted(qr.tag,
                                                    errNo,errMsg,qr.remoteFile,
                                                    qr.remoteDir);
            qr.state = 99;
            this.removePendingRequest(qr);
        }
    }

    public String renameFile(String newName, boolean sync)
    {
        SftpRequest qr = this.createRequest(7);
        qr.newName = newName;
        String tag = null;

        if (sync)
        {
            tag = qr.tag;
        }
        else
        {
            this.executeRequest(qr);
            tag = "";
        }
        return tag;
    }

    private void processRenameFile(SftpRequest qr)
    {
        done:
        {
            try
            {
                if (qr.error != null) throw qr.error;
                switch (qr.state)
                {
                case 0:
                {
                    String newFilePathEx = qr.newName;
                    if (!qr.newName.startsWith(SftpHelper.normalizePath(qr.pathMode,this.pathStyle))) newFilePathEx =
                    SftpHelper.combinePath(qr.pathMode,qr.remoteDir,qr.newName);
                    String oldFilePathEx = SftpHelper.combinePath(qr.pathMode,qr.remoteDir,qr.remoteFile);
                    ByteInput packet = SftpHelper.createPacket((byte)0x12);
                    packet.writeString(oldFilePathEx,this.getChannel().getCharset());
                    packet.writeString(newFilePathEx,this.getChannel().getCharset());
                    if (this.protocolVersion >= 5) packet.writeInt(0);
                    qr.addRequestId(this.sendPacket(packet));
                    qr.state = 2;
                    break;
                }
                case 2:
                    break;
                default:
                    break done;
                }
                if (qr.responseCount() == 0)
                {
                    this.getChannel().processEvents();
                }
                else
                {
                    int iresponse = qr.firstRequestId();
                    this.checkResponse(qr.firstResponse(),101,0,iresponse,
                                       "File rename");
                    qr.dropRequestId();
                    qr.dropResponse();
                    qr.state = 11;
                }
            }
            catch (Exception e)
            {
                if (e instanceof BaseException) qr.error = (BaseException)e;
                else qr.error = new BaseException(e);
                this.events.fireError(qr.tag,qr.error.getCode(),qr.error.getMessage(),qr.localFile,
                                            qr.remoteFile);
                qr.state = 11;
            }
        }
        if (qr.state == 11)
        {
            int errNo = (qr.error == null) ? 0 : qr.error.getCode();
            String errMsg = (qr.error == null) ? "" : qr.error.getMessage();
            if (!ByteArrays.isEmpty(qr.tag))
                this.events.fireFileRenamed(qr.tag,
                                                    errNo,errMsg,qr.remoteFile,
                                                    qr.remoteDir,qr.newName);
            qr.state = 99;
            this.removePendingRequest(qr);
        }
    }

    public boolean fileExists(boolean sync)
    {
        SftpRequest qr = this.createRequest(20);
        boolean tag = false;

        if (sync)
        {
            tag = false;
        }
        else
        {
            this.executeRequest(qr);
            tag = qr.exists;
        }
        return tag;
    }

    private void processFileExists(SftpRequest qr)
    {
        done:
        {
            try
            {
                switch (qr.state)
                {
                case 0:
                {
                    String filePath = qr.remoteFile;
                    if (!filePath.startsWith(SftpHelper.normalizePath(qr.pathMode,
                            this.pathStyle))) filePath = SftpHelper.combinePath(qr.pathMode,
                                qr.remoteDir,filePath);
                    ByteInput packet = SftpHelper.createPacket((byte)0x11);
                    packet.writeString(filePath,this.getChannel().getCharset());
                    if (this.protocolVersion >= 4) packet.writeInt(0);
                    qr.addRequestId(this.sendPacket(packet));
                    qr.state = 2;
                    break;
                }
                case 2:
                    break;
                default:
                    break done;
                }
                if (qr.responseCount() == 0)
                {
                    this.getChannel().processEvents();
                }
                else
                {
                    int iresponse = qr.firstRequestId();
                    ByteInput packet = qr.firstResponse();
                    this.checkResponse(packet,105,2,iresponse,
                                       "Get file properties");
                    if (this.readPacketType(packet) == 101)
                        qr.exists = packet.getIntAt(5) != 2;
                    else
                        qr.exists = this.readPacketType(packet) == 105;
                    qr.dropRequestId();
                    qr.dropResponse();
                    qr.state = 11;
                }
            }
            catch (Exception e)
            {
                if (e instanceof BaseException) qr.error = (BaseException)e;
                else qr.error = new BaseException(e);
                this.events.fireError(qr.tag,qr.error.getCode(),qr.error.getMessage(),qr.localFile,
                                            qr.remoteFile);
                qr.state = 11;
            }
        }
        if (qr.state == 11)
        {
            qr.state = 99;
            this.removePendingRequest(qr);
        }
    }

    public ArchiveEntry getFileAttributes(boolean sync)
    {
        if (this.cachedAttributes != null) return this.cachedAttributes;
        SftpRequest qr = this.createRequest(13);
        ArchiveEntry tag = null;

        if (sync)
        {
            tag = null;
        }
        else
        {
            this.executeRequest(qr);
            tag = qr.attributes;
        }
        return tag;
    }

    private void processGetAttributes(SftpRequest qr)
    {
        done:
        {
            try
            {
                switch (qr.state)
                {
                case 0:
                {
                    String filePath = qr.remoteFile;
                    if (!filePath.startsWith(SftpHelper.normalizePath(qr.pathMode,
                            this.pathStyle))) filePath = SftpHelper.combinePath(qr.pathMode,
                                qr.remoteDir,filePath);
                    ByteInput packet = SftpHelper.createPacket(qr.followSymlinks ? (byte)0x11 :
                                                            (byte)0x07);
                    packet.writeString(filePath,this.getChannel().getCharset());
                    if (this.protocolVersion >= 4) packet.writeInt(0xffff);
                    qr.addRequestId(this.sendPacket(packet));
                    qr.state = 2;
                    break;
                }
                case 2:
                    break;
                default:
                    break done;
                }
                if (qr.responseCount() == 0)
                {
                    this.getChannel().processEvents();
                }
                else
                {
                    int iresponse = qr.firstRequestId();
                    ByteInput packet = qr.firstResponse();
                    this.checkResponse(packet,105,0,iresponse,
                                       "Get file properties");
                    qr.attributes = new ArchiveEntry(packet,this.protocolVersion);
                    qr.dropRequestId();
                    qr.dropResponse();
                    qr.state = 11;
                }
            }
            catch (Exception e)
            {
                if (e instanceof BaseException) qr.error = (BaseException)e;
                else qr.error = new BaseException(e);
                this.events.fireError(qr.tag,qr.error.getCode(),qr.error.getMessage(),qr.localFile,
                                            qr.remoteFile);
                qr.state = 11;
            }
        }
        if (qr.state == 11)
        {
            qr.state = 99;
            this.removePendingRequest(qr);
        }
    }

    public String setFileAttributes(ArchiveEntry attrs, boolean sync)
    {
        SftpRequest qr = this.createRequest(12);
        qr.attributes = attrs;
        String tag = null;

        if (sync)
        {
            tag = qr.tag;
        }
        else
        {
            this.executeRequest(qr);
            tag = "";
        }
        return tag;
    }

    private void processSetAttributes(SftpRequest qr)
    {
        done:
        {
            try
            {
                if (qr.error != null) throw qr.error;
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
                                    switch (qr.state)
                                    {
                                    case 0:
                                        if (this.protocolVersion >= 4)
                                        {
                                            qr.state = 3;
                                            break done;
                                        }
                                        qr.state = 9;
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
                                    qr.addRequestId(this.sendPacket(SftpHelper.createOpenRequest(this.remotePath,
                                            this.remoteFileName,12,this.startByte,this.protocolVersion,this.transferMode,
                                            this.overwrite,this.pathMode,this.pathStyle,this.getChannel().getCharset())));
                                    qr.state = 4;
                                }
                                if (qr.responseCount() == 0)
                                {
                                    this.getChannel().processEvents();
                                    break done;
                                }
                                int iresponse = qr.firstRequestId();
                                ByteInput packet = qr.firstResponse();
                                this.checkResponse(packet,102,0,iresponse,
                                                   "Open remote file");
                                qr.handle = packet.readBinary();
                                qr.dropRequestId();
                                qr.dropResponse();
                                qr.state = 9;
                            }
                            ByteInput packet;
                            if (qr.handle != null)
                            {
                                packet = SftpHelper.createPacket((byte)0x0a);
                                packet.writeBinary(qr.handle);
                            }
                            else
                            {
                                String pathEx = SftpHelper.combinePath(this.pathMode,
                                      this.remotePath,this.remoteFileName);
                                packet = SftpHelper.createPacket((byte)0x09);
                                packet.writeString(pathEx,this.getEncoding());
                            }
                            qr.attributes.write(packet,this.protocolVersion);
                            qr.addRequestId(this.sendPacket(packet));
                            qr.state = 10;
                        }
                        if (qr.responseCount() == 0)
                        {
                            this.getChannel().processEvents();
                            break done;
                        }
                        int iresponse = qr.firstRequestId();
                        this.checkResponse(qr.firstResponse(),101,0,iresponse,
                                           "Set file properties");
                        qr.dropRequestId();
                        qr.dropResponse();
                        if (qr.handle != null) qr.state = 7;
                        else
                        {
                            qr.state = 11;
                            break done;
                        }
                    }
                    ByteInput packet = SftpHelper.createPacket((byte)0x04);
                    packet.writeBinary(qr.handle);
                    qr.addRequestId(this.sendPacket(packet));
                    qr.state = 8;
                }
                if (qr.responseCount() == 0)
                {
                    this.getChannel().processEvents();
                }
                else
                {
                    int iresponse = qr.firstRequestId();
                    this.checkResponse(qr.firstResponse(),101,0,iresponse,
                                       "Close file handle");
                    qr.dropRequestId();
                    qr.dropResponse();
                    qr.state = 11;
                }
            }
            catch (Exception e)
            {
                if (e instanceof BaseException) qr.error = (BaseException)e;
                else qr.error = new BaseException(e);
                this.events.fireError(qr.tag,qr.error.getCode(),qr.error.getMessage(),qr.localFile,
                                            qr.remoteFile);
                qr.state = 11;
            }
        }
        if (qr.state == 11)
        {
            int errNo = (qr.error == null) ? 0 : qr.error.getCode();
            String errMsg = (qr.error == null) ? "" : qr.error.getMessage();
            if (!ByteArrays.isEmpty(qr.tag))
                this.events.fireAttributesSet(qr.tag,errNo,errMsg,qr.remoteFile,
                                                    qr.remoteDir);
            qr.state = 99;
            this.removePendingRequest(qr);
        }
    }

    public String makeDirectory(String directoryName, boolean sync)
    {
        SftpRequest qr = this.createRequest(9);
        qr.directoryName = directoryName;
        String tag = null;

        if (sync)
        {
            tag = qr.tag;
        }
        else
        {
            this.executeRequest(qr);
            tag = "";
        }
        return tag;
    }

    private void processMakeDirectory(SftpRequest qr)
    {
        done:
        {
            try
            {
                if (qr.error != null) throw qr.error;
                switch (qr.state)
                {
                case 0:
                {
                    String curDir;
                    if (qr.directoryName.startsWith(PathConstants.SEPARATOR)) curDir = "/";
                    else curDir = qr.remoteDir;
                    String[] dirComponents = ByteArrays.split(qr.directoryName,
                                                                    PathConstants.SEPARATOR);
                    qr.directoryName = curDir;
                    for (int i = 0; i < dirComponents.length; i++)
                    {
                        qr.pathComponents.add(dirComponents[i]);
                    }
                    qr.state = 1;
                }
                case 1:
                {
                    if (qr.pathComponents.size() == 0)
                    {
                        qr.state = 11;
                        break done;
                    }
                    qr.directoryName = SftpHelper.combinePath(qr.pathMode,qr.directoryName,
                              (String)qr.pathComponents.get(0));
                    qr.pathComponents.removeElementAt(0);
                    if (!qr.directoryName.startsWith(SftpHelper.normalizePath(qr.pathMode,
                            this.pathStyle))) qr.directoryName = SftpHelper.combinePath(qr.pathMode,
                            qr.remoteDir,qr.directoryName);
                    ByteInput packet = SftpHelper.createPacket((byte)0x11);
                    packet.writeString(qr.directoryName,this.getChannel().getCharset());
                    if (this.protocolVersion >= 4) packet.writeInt(0);
                    qr.addRequestId(this.sendPacket(packet));
                    qr.state = 2;
                }
                case 2:
                {
                    if (qr.responseCount() == 0)
                    {
                        this.getChannel().processEvents();
                        break done;
                    }
                    int iresponse = qr.firstRequestId();
                    ByteInput packet = qr.firstResponse();
                    this.checkResponse(packet,105,2,iresponse,
                                       "Get file properties");
                    qr.dropRequestId();
                    qr.dropResponse();
                    if (this.readPacketType(packet) == 101)
                    {
                        if (packet.getIntAt(5) != 2) qr.state = 1;
                        else qr.state = 5;
                    }
                    else if (this.readPacketType(packet) == 105) qr.state = 1;
                    if (qr.state == 1) break done;
                }
                case 5:
                {
                    ByteInput packet = SftpHelper.createPacket((byte)0x0e);
                    packet.writeString(qr.directoryName,this.getChannel().getCharset());
                    packet.writeInt(0);
                    if (this.maxProtocolVersion >= 4) packet.writeByteValue(2);
                    qr.addRequestId(this.sendPacket(packet));
                    qr.state = 6;
                    break;
                }
                case 6:
                    break;
                default:
                    break done;
                }
                if (qr.responseCount() == 0)
                {
                    this.getChannel().processEvents();
                }
                else
                {
                    int iresponse = qr.firstRequestId();
                    this.checkResponse(qr.firstResponse(),101,0,iresponse,
                                       "Make directory");
                    qr.dropRequestId();
                    qr.dropResponse();
                    qr.state = 1;
                }
            }
            catch (Exception e)
            {
                if (e instanceof BaseException) qr.error = (BaseException)e;
                else qr.error = new BaseException(e);
                this.events.fireError(qr.tag,qr.error.getCode(),qr.error.getMessage(),qr.localFile,
                                            qr.remoteFile);
                qr.state = 11;
            }
        }
        if (qr.state == 11)
        {
            int errNo = (qr.error == null) ? 0 : qr.error.getCode();
            String errMsg = (qr.error == null) ? "" : qr.error.getMessage();
            if (!ByteArrays.isEmpty(qr.tag))
                this.events.fireDirectoryCreated(qr.tag,
                                                    errNo,errMsg,qr.remoteDir);
            qr.state = 99;
            this.removePendingRequest(qr);
        }
    }

    public String removeDirectory(String directoryName, boolean sync)
    {
        SftpRequest qr = this.createRequest(10);
        qr.directoryName = directoryName;
        String tag = null;

        if (sync)
        {
            tag = qr.tag;
        }
        else
        {
            this.executeRequest(qr);
            tag = "";
        }
        return tag;
    }

    private void processRemoveDirectory(SftpRequest qr)
    {
        done:
        {
            try
            {
                if (qr.error != null) throw qr.error;
                switch (qr.state)
                {
                case 0:
                {
                    String dirPathEx;
                    if (qr.directoryName.startsWith(PathConstants.SEPARATOR)) dirPathEx = qr.directoryName;
                    else dirPathEx = SftpHelper.combinePath(qr.pathMode,
                                     qr.remoteDir,qr.directoryName);
                    ByteInput packet = SftpHelper.createPacket((byte)0x0f);
                    packet.writeString(dirPathEx,this.getChannel().getCharset());
                    qr.addRequestId(this.sendPacket(packet));
                    qr.state = 2;
                    break;
                }
                case 2:
                    break;
                default:
                    break done;
                }
                if (qr.responseCount() == 0)
                {
                    this.getChannel().processEvents();
                }
                else
                {
                    int iresponse = qr.firstRequestId();
                    this.checkResponse(qr.firstResponse(),101,0,iresponse,
                                       "Remove directory");
                    qr.dropRequestId();
                    qr.dropResponse();
                    qr.state = 11;
                }
            }
            catch (Exception e)
            {
                if (e instanceof BaseException) qr.error = (BaseException)e;
                else qr.error = new BaseException(e);
                this.events.fireError(qr.tag,qr.error.getCode(),qr.error.getMessage(),qr.localFile,
                                            qr.remoteFile);
                qr.state = 11;
            }
        }
        if (qr.state == 11)
        {
            int errNo = (qr.error == null) ? 0 : qr.error.getCode();
            String errMsg = (qr.error == null) ? "" : qr.error.getMessage();
            if (!ByteArrays.isEmpty(qr.tag))
                this.events.fireDirectoryRemoved(qr.tag,
                                                    errNo,errMsg,qr.directoryName,
                                                    qr.remoteDir);
            qr.state = 99;
            this.removePendingRequest(qr);
        }
    }

    public String listDirectory(boolean sync)
    {
        SftpRequest qr = this.createRequest(8);
        String tag = null;

        if (sync)
        {
            tag = qr.tag;
        }
        else
        {
            this.executeRequest(qr);
            tag = "";
        }
        return tag;
    }

    private void processListDirectory(SftpRequest qr)
    {
        done:
        {
            try
            {
                if (qr.error != null) throw qr.error;
                switch (qr.state)
                {
                case 0:
                    qr.state = 3;
                case 3:
                {
                    ByteInput packet = SftpHelper.createPacket((byte)0x0b);
                    packet.writeString(qr.remoteDir,this.getChannel().getCharset());
                    qr.addRequestId(this.sendPacket(packet));
                    qr.state = 4;
                }
                case 4:
                {
                    if (qr.responseCount() == 0)
                    {
                        this.getChannel().processEvents();
                        break done;
                    }
                    int iresponse = qr.firstRequestId();
                    ByteInput packet = qr.firstResponse();
                    this.checkResponse(packet,102,0,iresponse,
                                       "Open remote directory");
                    qr.handle = packet.readBinary();
                    qr.dropRequestId();
                    qr.dropResponse();
                    String[] genericState = new String[]{""};
                    this.events.fireTransferStart(qr.tag,1,"",qr.remoteFile,qr.remoteDir,
                                                        genericState);
                    qr.state = 1;
                }
                case 1:
                {
                    ByteInput packet = SftpHelper.createPacket((byte)0x0c);
                    packet.writeBinary(qr.handle);
                    qr.addRequestId(this.sendPacket(packet));
                    qr.state = 2;
                }
                case 2:
                {
                    if (qr.responseCount() == 0)
                    {
                        this.getChannel().processEvents();
                        break done;
                    }
                    int iresponse = qr.firstRequestId();
                    ByteInput packet = qr.firstResponse();
                    this.checkResponse(packet,104,1,iresponse,
                                       "Read remote directory");
                    qr.dropRequestId();
                    qr.dropResponse();
                    if (this.readPacketType(packet) == 104)
                    {
                        int count = packet.readInt();
                        for (int i = 0; i < count; i++)
                        {
                            String fileName = packet.readString(this.getChannel().getCharset());
                            String fileNl = fileName;
                            if (this.protocolVersion <= 3)
                                fileNl = packet.readString(this.getChannel().getCharset());
                            ArchiveEntry attrs = new ArchiveEntry(packet,this.protocolVersion);
                            this.currentEntryAttributes = attrs;
                            DirectoryEntry entry = new DirectoryEntry(fileNl,fileName,
                                attrs.extraFlags,attrs.mode,attrs.crc,
                                SftpHelper.formatDisplayTime(attrs.ctime,
                                qr.dateFormat,"MM/dd/yyyy HH:mm:ss"));
                            boolean allow = qr.remoteFile == null ||
                                            qr.remoteFile.length() == 0;
                            if (!allow)
                            {
                                if (!ByteArrays.isEmpty(qr.fileFilter))
                                {
                                    String[] patternList = ByteArrays.splitList(qr.remoteFile,
                                                     qr.fileFilter,true);
                                    for (int p = 0; p < patternList.length && !allow; p++)
                                    {
                                        allow = WildcardMatcher.matches(fileName,
                                                                    patternList[p],qr.caseSensitive);
                                    }
                                }
                                else allow = WildcardMatcher.matches(fileName,
                                                                        qr.remoteFile,qr.caseSensitive);
                            }
                            if (allow) this.events.fireDirectoryEntry(qr.tag,entry);
                            this.currentEntryAttributes = null;
                        }
                        qr.state = 1;
                        break done;
                    }
                    else if (this.readPacketType(packet) == 101)
                        qr.state = 7;
                }
                case 7:
                {
                    ByteInput packet = SftpHelper.createPacket((byte)0x04);
                    packet.writeBinary(qr.handle);
                    qr.addRequestId(this.sendPacket(packet));
                    qr.state = 8;
                    break;
                }
                case 8:
                    break;
                default:
                    break done;
                }
                if (qr.responseCount() == 0)
                {
                    this.getChannel().processEvents();
                }
                else
                {
                    int iresponse = qr.firstRequestId();
                    this.checkResponse(qr.firstResponse(),101,0,iresponse,
                                       "Close file handle");
                    qr.dropRequestId();
                    qr.dropResponse();
                    qr.state = 11;
                }
            }
            catch (Exception e)
            {
                if (e instanceof BaseException) qr.error = (BaseException)e;
                else qr.error = new BaseException(e);
                this.events.fireError(qr.tag,qr.error.getCode(),qr.error.getMessage(),qr.localFile,
                                            qr.remoteFile);
                qr.state = 11;
            }
        }
        if (qr.state == 11)
        {
            int errNo = (qr.error == null) ? 0 : qr.error.getCode();
            String errMsg = (qr.error == null) ? "" : qr.error.getMessage();
            this.events.fireTransferEnd(qr.tag,1,"",
                                                qr.remoteFile,qr.remoteDir);
            if (!ByteArrays.isEmpty(qr.tag))
                this.events.fireListComplete(qr.tag,
                                                    errNo,errMsg,qr.remoteDir);
            qr.state = 99;
            this.removePendingRequest(qr);
        }
    }

    public String readLink(String remotePath, boolean sync)
    {
        SftpRequest qr = this.createRequest(21);
        qr.remoteDir = remotePath;
        String tag = null;

        if (sync)
        {
            tag = "";
        }
        else
        {
            this.executeRequest(qr);
            tag = qr.directoryName;
        }
        return tag;
    }

    private void processReadLink(SftpRequest qr)
    {
        done:
        {
            try
            {
                switch (qr.state)
                {
                case 0:
                {
                    if (this.protocolVersion < 3)
                        throw new BaseException(1103,
                                                "Not supported for SFTP version " +
                                                this.protocolVersion);
                    ByteInput packet = SftpHelper.createPacket((byte)0x13);
                    packet.writeString(qr.remoteDir,this.getEncoding());
                    qr.addRequestId(this.sendPacket(packet));
                    qr.state = 2;
                    break;
                }
                case 2:
                    break;
                default:
                    break done;
                }
                if (qr.responseCount() == 0)
                {
                    this.getChannel().processEvents();
                }
                else
                {
                    int iresponse = qr.firstRequestId();
                    ByteInput packet = qr.firstResponse();
                    this.checkResponse(packet,104,5,iresponse,
                                       "Read link.");
                    if (packet.getIntAt(5) == 5)
                    {
                        String message = "Cannot resolve symbol link \"" +
                                         qr.remoteDir +
                                         "\": link target does not exist.";
                        throw new BaseException(1106,message);
                    }
                    packet.readInt();
                    qr.directoryName = packet.readString(this.getEncoding());
                    qr.dropRequestId();
                    qr.dropResponse();
                    qr.state = 11;
                }
            }
            catch (Exception e)
            {
                if (e instanceof BaseException) qr.error = (BaseException)e;
                else qr.error = new BaseException(e);
                this.events.fireError(qr.tag,qr.error.getCode(),qr.error.getMessage(),qr.localFile,
                                            qr.remoteFile);
                qr.state = 11;
            }
        }
        if (qr.state == 11)
        {
            qr.state = 99;
            this.removePendingRequest(qr);
        }
    }

    public void openDirectory(String remotePath)
    {
        SftpRequest qr = this.createRequest(23);
        qr.remoteDir = remotePath;
        this.executeRequest(qr);
    }

    private void processOpenDirectory(SftpRequest qr)
    {
        done:
        {
            try
            {
                switch (qr.state)
                {
                case 0:
                {
                    ByteInput packet = SftpHelper.createPacket((byte)0x0b);
                    packet.writeString(qr.remoteDir,this.getEncoding());
                    qr.addRequestId(this.sendPacket(packet));
                    qr.state = 2;
                    break;
                }
                case 2:
                    break;
                default:
                    break done;
                }
                if (qr.responseCount() == 0)
                {
                    this.getChannel().processEvents();
                }
                else
                {
                    int iresponse = qr.firstRequestId();
                    ByteInput packet = qr.firstResponse();
                    this.checkResponse(packet,102,0,iresponse,
                                       "Open remote directory");
                    this.directoryHandle = packet.readBinary();
                    qr.dropRequestId();
                    qr.dropResponse();
                    qr.state = 11;
                }
            }
            catch (Exception e)
            {
                if (e instanceof BaseException) qr.error = (BaseException)e;
                else qr.error = new BaseException(e);
                this.events.fireError(qr.tag,qr.error.getCode(),qr.error.getMessage(),qr.localFile,
                                            qr.remoteFile);
                qr.state = 11;
            }
        }
        if (qr.state == 11)
        {
            qr.state = 99;
            this.removePendingRequest(qr);
        }
    }

    private void processOpenFile(SftpRequest qr)
    {
        done:
        {
            try
            {
                switch (qr.state)
                {
                case 0:
                    qr.addRequestId(this.sendPacket(SftpHelper.createOpenRequest(qr.remoteDir,
                                           qr.remoteFile,qr.appendMode ? 4 :
                                           3,0L,this.protocolVersion,qr.transferMode,qr.overwrite,
                                           qr.pathMode,this.pathStyle,this.getChannel().getCharset())));
                    qr.state = 2;
                    break;
                case 2:
                    break;
                default:
                    break done;
                }
                if (qr.responseCount() == 0)
                {
                    this.getChannel().processEvents();
                }
                else
                {
                    int iresponse = qr.firstRequestId();
                    ByteInput packet = qr.firstResponse();
                    this.checkResponse(packet,102,0,iresponse,
                                       "Open remote file");
                    qr.handleBytes = packet.readBinary();
                    qr.dropRequestId();
                    qr.dropResponse();
                    qr.state = 11;
                }
            }
            catch (Exception e)
            {
                if (e instanceof BaseException) qr.error = (BaseException)e;
                else qr.error = new BaseException(e);
                this.events.fireError(qr.tag,qr.error.getCode(),qr.error.getMessage(),qr.localFile,
                                            qr.remoteFile);
                qr.state = 11;
            }
        }
        if (qr.state == 11)
        {
            qr.state = 99;
            this.removePendingRequest(qr);
        }
    }

    public void closeHandle()
    {
        SftpRequest qr = this.createRequest(25);
        qr.handleBytes = this.directoryHandle;
        this.executeRequest(qr);
        this.directoryHandle = null;
    }

    public void closeHandleBytes(byte[] handleBuf)
    {
        SftpRequest qr = this.createRequest(25);
        qr.handleBytes = handleBuf;
        this.executeRequest(qr);
    }

    private void processCloseHandle(SftpRequest qr)
    {
        done:
        {
            try
            {
                switch (qr.state)
                {
                case 0:
                {
                    ByteInput packet = SftpHelper.createPacket((byte)0x04);
                    packet.writeBinary(qr.handleBytes);
                    qr.addRequestId(this.sendPacket(packet));
                    qr.state = 2;
                    break;
                }
                case 2:
                    break;
                default:
                    break done;
                }
                if (qr.responseCount() == 0)
                {
                    this.getChannel().processEvents();
                }
                else
                {
                    int iresponse = qr.firstRequestId();
                    this.checkResponse(qr.firstResponse(),101,0,iresponse,
                                       "Close Handle");
                    qr.dropRequestId();
                    qr.dropResponse();
                    qr.state = 11;
                }
            }
            catch (Exception e)
            {
                if (e instanceof BaseException) qr.error = (BaseException)e;
                else qr.error = new BaseException(e);
                this.events.fireError(qr.tag,qr.error.getCode(),qr.error.getMessage(),qr.localFile,
                                            qr.remoteFile);
                qr.state = 11;
            }
        }
        if (qr.state == 11)
        {
            qr.state = 99;
            this.removePendingRequest(qr);
        }
    }

    public String queryDiskSpace(boolean sync)
    {
        SftpRequest qr = this.createRequest(16);
        qr.remoteDir = this.remotePath;
        String tag = null;

        if (sync)
        {
            tag = qr.tag;
        }
        else
        {
            this.executeRequest(qr);
            tag = "";
        }
        return tag;
    }

    private void processDiskSpace(SftpRequest qr)
    {
        done:
        {
            try
            {
                switch (qr.state)
                {
                case 0:
                {
                    ByteInput packet = SftpHelper.createPacket((byte)-56);
                    packet.writeRawString("statvfs@openssh.com");
                    packet.writeString(qr.remoteDir,this.getEncoding());
                    qr.addRequestId(this.sendPacket(packet));
                    qr.state = 2;
                }
                case 2:
                {
                    if (qr.responseCount() == 0)
                    {
                        this.getChannel().processEvents();
                        break done;
                    }
                    int iresponse = qr.firstRequestId();
                    ByteInput packet = qr.firstResponse();
                    try
                    {
                        this.checkResponse(packet,-55,0,
                                           iresponse,"Statvfs");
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
                        this.availableBytes = f_bfree * f_bsize;
                        this.totalBytes = f_blocks * f_bsize;
                        qr.state = 11;
                    }
                    catch (BaseException ex)
                    {
                        this.totalBytes = 0L;
                        this.availableBytes = 0L;
                        this.events.fireLog(ex.hashCode(),ex.getMessage());
                        qr.error = ex;
                    }
                    qr.dropRequestId();
                    qr.dropResponse();
                    if (qr.error == null)
                    {
                        qr.state = 11;
                        break done;
                    }
                    qr.state = 3;
                }
                case 3:
                {
                    // fall back to the space-available extension
                    ByteInput packet = SftpHelper.createPacket((byte)-56);
                    packet.writeRawString("space-available");
                    packet.writeString(qr.remoteDir,this.getEncoding());
                    qr.addRequestId(this.sendPacket(packet));
                    qr.state = 4;
                }
                case 4:
                {
                    if (qr.responseCount() == 0)
                    {
                        this.getChannel().processEvents();
                        break done;
                    }
                    int iresponse = qr.firstRequestId();
                    ByteInput packet = qr.firstResponse();
                    try
                    {
                        this.checkResponse(packet,-55,0,
                                           iresponse,"Query avaliable space");
                        long bytes_on_dev = packet.readLong();
                        long bytes_free = packet.readLong();
                        long bytes_avail = packet.readLong();
                        long bytes_to_ustore = packet.readLong();
                        packet.readInt();
                        this.availableBytes = (bytes_free > 0L) ? bytes_free :
                                        bytes_to_ustore;
                        this.totalBytes = (bytes_on_dev > 0L) ? bytes_on_dev :
                                        bytes_avail;
                        qr.error = null;
                    }
                    catch (BaseException ex)
                    {
                        this.totalBytes = 0L;
                        this.availableBytes = 0L;
                        qr.error = ex;
                    }
                    qr.dropRequestId();
                    qr.dropResponse();
                    qr.state = 11;
                    break;
                }
                case 11:
                    break;
                default:
                    break done;
                }
                if (qr.error != null) throw qr.error;
            }
            catch (Exception e)
            {
                if (e instanceof BaseException) qr.error = (BaseException)e;
                else qr.error = new BaseException(e);
                this.events.fireError(qr.tag,qr.error.getCode(),qr.error.getMessage(),qr.localFile,
                                            qr.remoteFile);
                qr.state = 11;
            }
        }
        if (qr.state == 11)
        {
            qr.state = 99;
            this.removePendingRequest(qr);
        }
    }

    public String download(boolean sync)
    {
        SftpRequest qr = this.createRequest(3);
        String tag = null;

        if (sync)
        {
            tag = qr.tag;
        }
        else
        {
            this.executeRequest(qr);
            tag = "";
        }
        return tag;
    }

    public String upload(boolean fromStartByte, boolean sync)
    {
        SftpRequest qr = this.createRequest(fromStartByte ? 4 : 5);
        String tag = null;

        if (sync)
        {
            tag = qr.tag;
        }
        else
        {
            this.executeRequest(qr);
            tag = "";
        }
        return tag;
    }

    private void processDownload(SftpRequest qr)
    {
        try
        {
            if (qr.error != null) throw qr.error;
			boolean process = true;
            while (process)
            {
                switch (qr.state)
                {
                case 0:
                {
                    try
                    {
                        qr.offset = qr.startByte;
                        if (qr.outputStream != null) qr.closeStream = this.events.isCloseStreamAfterTransfer();
                        else if (qr.localFile.length() > 0)
                        {
                            File f = new File(qr.localFile);
                            if (!qr.overwrite && f.exists() && qr.startByte == 0L)
                               throw new BaseException(1108,
                                                          "Cannot download file: LocalFile exists and Overwrite is set to false.");
                            if (qr.startByte > 0L && !f.exists())
                               throw new BaseException(1107,
                                                          "Cannot download file: LocalFile does not exist and StartByte > 0");
                            try
                            {
                                qr.outputStream = new FileOutputStream(qr.localFile,
                                        !qr.overwrite || qr.startByte > 0L);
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
                            qr.closeStreams();
                        }
                        catch (BaseException be)
                        {
                        }
                        throw e;
                    }
                    String[] genericState = new String[]{""};
                    this.events.fireTransferStart(qr.tag,1,qr.localFile,
                                                        qr.remoteFile,qr.remoteDir,
                                                        genericState);
                    this.startByte = 0L;
                    qr.state = 1;
                }
                case 1:
                {
                    String pathEx = qr.remoteFile;
                    if (!pathEx.startsWith(SftpHelper.normalizePath(qr.pathMode,
                            this.pathStyle))) pathEx =
                    SftpHelper.combinePath(qr.pathMode,qr.remoteDir,pathEx);
                    ByteInput packet = SftpHelper.createPacket(qr.followSymlinks ?
                                            (byte)0x11 :
                                            (byte)0x07);
                    packet.writeString(pathEx,this.getChannel().getCharset());
                    if (this.protocolVersion >= 4) packet.writeInt(0xffff);
                    qr.addRequestId(this.sendPacket(packet));
                    qr.state = 2;
                }
                case 2:
                {
                    if (qr.responseCount() == 0)
                    {
                        this.getChannel().processEvents();
                        break;
                    }
                    int iresponse = qr.firstRequestId();
                    ByteInput packet = qr.firstResponse();
                    this.checkResponse(packet,105,0,iresponse,
                                       "Get file properties");
                    qr.attributes = new ArchiveEntry(packet,this.protocolVersion);
                    if (qr.attributes != null) qr.fileSize = qr.attributes.crc;
                    qr.dropRequestId();
                    qr.dropResponse();
                    qr.state = 3;
                }
                case 3:
                    qr.addRequestId(this.sendPacket(SftpHelper.createOpenRequest(qr.remoteDir,
                            qr.remoteFile,3,qr.startByte,
                            this.protocolVersion,qr.transferMode,qr.overwrite,
                            qr.pathMode,this.pathStyle,
                            this.getChannel().getCharset())));
                    qr.state = 4;
                case 4:
                {
                    if (qr.responseCount() == 0)
                    {
                        this.getChannel().processEvents();
                        break;
                    }
                    int iresponse = qr.firstRequestId();
                    ByteInput packet = qr.firstResponse();
                    this.checkResponse(packet,102,0,iresponse,
                                       "Open remote file");
                    qr.handle = packet.readBinary();
                    qr.dropRequestId();
                    qr.dropResponse();
                    qr.state = 5;
                }
                case 5:
                    while (qr.outstandingCount() < qr.maxPendingRequests &&
                            qr.offset < qr.fileSize ||
                            qr.fileSize == 0L)
                    {
                        int readSize = (int)((qr.bufferSize < qr.fileSize -
                                    qr.offset) ? qr.bufferSize : qr.fileSize -
                            qr.offset);
                        int sentRequestID = this.sendPacket(SftpHelper.createReadRequest(qr.handle,
                                            qr.offset,readSize));
                        qr.offset += readSize;
                        qr.addRequestId(sentRequestID);
                        if (qr.fileSize == 0L) break;
                    }
                    qr.state = 6;
                case 6:
                    if (qr.responseCount() == 0 || qr.firstResponse().getIntAt(1) != qr.firstRequestId())
                    {
                        this.getChannel().processEvents();
                    }
                    else
                    {
                        int iresponse = qr.firstRequestId();
                        ByteInput packet = qr.firstResponse();
                        this.checkResponse(packet,103,1,iresponse,
                                           "Read remote file");
                        qr.dropRequestId();
                        qr.dropResponse();
                        boolean[] cancelVals = null;
                        if (packet.getByteAt(0) == 103)
                        {
                            boolean setEOF = false;
                            int size = packet.readInt();
                            byte[] dataArray = packet.readBytes(size);
                            if (qr.byteLimit > 0L &&
                                dataArray.length + qr.bytesReceived > qr.byteLimit)
                            {
                                dataArray = ByteArrays.copyRange(dataArray,
                                                    0,(int)(qr.byteLimit -
                                        qr.bytesReceived));
                                setEOF = true;
                            }
                            qr.bytesReceived += dataArray.length;
                            OutputStream stream = qr.outputStream;
                            if (stream != null)
                            {
                                try
                                {
                                    if (qr.transferMode == 1 &&
                                        SftpHelper.needsReplacement(qr.localNewline,
                                                qr.remoteNewline))
                                    {
                                        SftpHelper.writeReplaced(stream,dataArray,
                                                qr.remoteNewline,qr.localNewline);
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
                            int percent = (qr.fileSize != 0L) ?
                                          (int)((double)qr.bytesReceived / qr.fileSize * 100.0) :
                                          -1;
                            cancelVals = new boolean[]{setEOF};
                            this.events.fireTransferProgress(qr.tag,1,qr.localFile,qr.remoteFile,
                                                        qr.remoteDir,qr.bytesReceived,
                                                        percent,dataArray,
                                                        cancelVals);
                        }
                        else if (this.readPacketType(packet) == 101 &&
                                 packet.getIntAt(5) == 1)
                        {
                            qr.state = 7;
                            continue;
                        }
                        if (qr.outstandingCount() == 0)
                        {
                            if (!cancelVals[0] &&
                                qr.offset != qr.fileSize)
                            {
                                qr.state = 5;
                                continue;
                            }
                            qr.state = 7;
                            continue;
                        }
                    }
                    break;
                case 7:
                {
                    ByteInput packet = SftpHelper.createPacket((byte)0x04);
                    packet.writeBinary(qr.handle);
                    qr.addRequestId(this.sendPacket(packet));
                    qr.state = 8;
                }
                case 8:
                {
                    if (qr.responseCount() == 0)
                    {
                        this.getChannel().processEvents();
                        break;
                    }
                    int iresponse = qr.firstRequestId();
                    this.checkResponse(qr.firstResponse(),101,0,iresponse,
                                       "Close file handle");
                    qr.dropRequestId();
                    qr.dropResponse();
                    qr.state = 11;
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
            if (e instanceof BaseException) qr.error = (BaseException)e;
            else qr.error = new BaseException(e);
            this.events.fireError(qr.tag,qr.error.getCode(),qr.error.getMessage(),qr.localFile,
                                        qr.remoteFile);
            qr.state = 11;
        }
        if (qr.state == 11)
        {
            qr.closeStreams();
            if (qr.error != null && qr.error.getCode() == 1103)
            {
                File f = new File(qr.localFile);
                f.delete();
            }
            this.events.fireTransferEnd(qr.tag,1,qr.localFile,
                                                qr.remoteFile,qr.remoteDir);
            if (qr.preserveTimestamps && qr.attributes != null)
                this.applyLastModified(qr.localFile,
                    qr.attributes.ctime,
                    qr.attributes.mtime,
                    qr.attributes.atime);
            if (!ByteArrays.isEmpty(qr.tag))
            {
                int errNo = (qr.error == null) ? 0 : qr.error.getCode();
                String errMsg = (qr.error == null) ? "" : qr.error.getMessage();
                this.events.fireDownloadComplete(qr.tag,
                                                    errNo,errMsg,qr.localFile,
                                                    qr.remoteFile,qr.remoteDir);
            }
            qr.state = 99;
            this.removePendingRequest(qr);
        }
    }

    private void processUpload(SftpRequest qr)
    {
        try
        {
            if (qr.error != null) throw qr.error;
			boolean process = true;
            while (process)
            {
                switch (qr.state)
                {
                case 0:
                {
                    long[] fs = new long[]{0L};
                    InputStream src = null;
                    try
                    {
                        if (qr.inputStream == null)
                            src = LocalFileUtil.openInputStream(qr.localFile,fs,qr.startByte);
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
                    qr.offset = qr.startByte;
                    if (qr.type == 4) qr.state = 3;
					else if (qr.type == 5) qr.state = 1;
                    try
                    {
                        if (qr.inputStream != null)
                        {
                            try
                            {
                                if (qr.startByte > 0L)
                                    qr.inputStream.skip(qr.startByte);
                            }
                            catch (IOException ex)
                            {
                                this.events.fireLog(305,
                                                        "Failed to skip '" +
                                        qr.startByte +
                                        "' bytes for upload stream.");
                            }
                            qr.closeStream = this.events.isCloseStreamAfterTransfer();
                            try
                            {
                                qr.fileSize = qr.inputStream.available() +
                                        ((qr.type == 4) ? qr.startByte : 0L);
                            }
                            catch (Exception exc)
                            {
                            }
                        }
                        else
                        {
                            qr.inputStream = src;
                            qr.closeStream = true;
                            qr.fileSize = fs[0] -
                                 ((qr.type == 4) ? 0L :
                                                  qr.startByte);
                        }
                        if (qr.type == 4) qr.bytesSent = qr.startByte;
                    }
                    catch (BaseException ex)
                    {
                        try
                        {
                            qr.closeStreams();
                        }
                        catch (BaseException be)
                        {
                        }
                        throw ex;
                    }
					String[] genericState = new String[]{""};
                    this.events.fireTransferStart(qr.tag,0,qr.localFile,
                                                        qr.remoteFile,qr.remoteDir,
                                                        genericState);
                    break;
                }
                case 1:
                {
                    String pathEx = qr.remoteFile;
                    if (!pathEx.startsWith(SftpHelper.normalizePath(qr.pathMode,
                            this.pathStyle))) pathEx =
                    SftpHelper.combinePath(qr.pathMode,qr.remoteDir,qr.remoteFile);
                    ByteInput packet = SftpHelper.createPacket((byte)0x11);
                    packet.writeString(pathEx,this.getChannel().getCharset());
                    if (this.protocolVersion >= 4) packet.writeInt(0xffff);
                    qr.addRequestId(this.sendPacket(packet));
                    qr.state = 2;
                }
                case 2:
                {
                    if (qr.responseCount() == 0)
                    {
                        this.getChannel().processEvents();
                        break;
                    }
                    int iresponse = qr.firstRequestId();
                    ByteInput packet = qr.firstResponse();
                    try
                    {
                        this.checkResponse(packet,105,0,iresponse,
                                           "Get file properties");
                        qr.attributes = new ArchiveEntry(packet,this.protocolVersion);
                    }
                    catch (BaseException ex)
                    {
                    }
                    qr.dropRequestId();
                    qr.dropResponse();
                    qr.state = 3;
                }
                case 3:
                    qr.addRequestId(this.sendPacket(SftpHelper.createOpenRequest(qr.remoteDir,
                            qr.remoteFile,qr.type,
                            qr.startByte,
                            this.protocolVersion,qr.transferMode,qr.overwrite,
                            qr.pathMode,this.pathStyle,
                            this.getChannel().getCharset())));
                    qr.state = 4;
                case 4:
                {
                    if (qr.responseCount() == 0)
                    {
                        this.getChannel().processEvents();
                        break;
                    }
                    int iresponse = qr.firstRequestId();
                    ByteInput packet = qr.firstResponse();
                    this.checkResponse(packet,102,0,iresponse,
                                       "Open remote file");
                    qr.handle = packet.readBinary();
                    if (qr.type == 5 && qr.attributes != null)
                        qr.offset = qr.attributes.crc;
                    this.startByte = 0L;
                    qr.dropRequestId();
                    qr.dropResponse();
                    qr.state = 5;
                }
                case 5:
                    while (qr.outstandingCount() < qr.maxPendingRequests)
                    {
                        if (qr.autoCreateDirs && qr.timer == null)
                            qr.timer = new DateFormatter().start(qr.queueDepth);
                        qr.buffer = new byte[qr.bufferSize];
                        try
                        {
                            int len = qr.inputStream.read(qr.buffer,0,qr.buffer.length);
                            if (len > 0)
                            {
                                qr.addRequestId(this.sendPacket(SftpHelper.createWriteRequest(qr.handle,
                                        qr.offset,qr.buffer,
                                        0,len,
                                        qr.transferMode,
                                        qr.localNewline,
                                        qr.remoteNewline)));
                                qr.offset += len;
                                qr.bytesSent += len;
                                continue;
                            }
                            if (qr.autoCreateDirs && qr.timer.remaining(DateFormatter.now()) > 0)
                            {
                                continue;
                            }
                            if (qr.outstandingCount() == 0) qr.state = 7;
                            else qr.state = 6;
                        }
                        catch (IOException ex)
                        {
                            throw new BaseException(ex);
                        }
                        break;
                    }
                    if (qr.state != 5)
                        continue;
                    qr.state = 6;
                case 6:
                    if (qr.responseCount() == 0 || qr.firstResponse().getIntAt(1) != qr.firstRequestId())
                    {
                        this.getChannel().processEvents();
                    }
                    else
                    {
                        int iresponse = qr.firstRequestId();
                        this.checkResponse(qr.firstResponse(),101,0,iresponse,
                                           "Write remote file");
                        qr.dropRequestId();
                        qr.dropResponse();
                        int percent = (qr.fileSize != 0L && !qr.autoCreateDirs) ?
                                      (int)((double)qr.bytesSent / qr.fileSize * 100.0) : -1;
                        boolean[] cancelVals = new boolean[]{false};
                        this.events.fireTransferProgress(qr.tag,0,qr.localFile,
                                                            qr.remoteFile,qr.remoteDir,qr.bytesSent,
                                                            percent,qr.buffer,
                                                            cancelVals);
                        if (qr.autoCreateDirs)
                            qr.timer = new DateFormatter().start(qr.queueDepth);
                        if (qr.outstandingCount() == 0)
                        {
                            if (!cancelVals[0] &&
                                (qr.bytesSent != qr.fileSize ||
                                qr.autoCreateDirs))
                            {
                                qr.state = 5;
                                continue;
                            }
                            qr.state = 7;
                            continue;
                        }
                    }
                    break;
                case 7:
                {
                    ByteInput packet = SftpHelper.createPacket((byte)0x04);
                    packet.writeBinary(qr.handle);
                    qr.addRequestId(this.sendPacket(packet));
                    qr.state = 8;
                }
                case 8:
                {
                    if (qr.responseCount() == 0)
                    {
                        this.getChannel().processEvents();
                        break;
                    }
                    int iresponse = qr.firstRequestId();
                    ByteInput packet = qr.firstResponse();
                    this.checkResponse(packet,101,0,iresponse,
                                       "Close file handle");
                    qr.dropRequestId();
                    qr.dropResponse();
                    qr.handle = null;
                    if (this.readPacketType(packet) == 101)
                    {
                        if (qr.preserveTimestamps)
                        {
                            qr.state = 9;
                            continue;
                        }
                        qr.state = 11;
                        continue;
                    }
                    break;
                }
                case 9:
                    qr.addRequestId(this.sendPacket(this.createSetTimesPacket(qr)));
                    qr.state = 10;
                case 10:
                {
                    if (qr.responseCount() == 0)
                    {
                        this.getChannel().processEvents();
                        break;
                    }
                    int iresponse = qr.firstRequestId();
                    this.checkResponse(qr.firstResponse(),101,0,iresponse,
                                       "Set file properties");
                    qr.dropRequestId();
                    qr.dropResponse();
                    qr.state = 11;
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
            if (e instanceof BaseException) qr.error = (BaseException)e;
            else qr.error = new BaseException(e);
            this.events.fireError(qr.tag,qr.error.getCode(),qr.error.getMessage(),qr.localFile,
                                        qr.remoteFile);
            qr.state = 11;
        }
        if (qr.state == 11)
        {
            qr.closeStreams();
            this.events.fireTransferEnd(qr.tag,1,qr.localFile,
                                                qr.remoteFile,qr.remoteDir);
            if (!ByteArrays.isEmpty(qr.tag))
            {
                int errNo = (qr.error == null) ? 0 : qr.error.getCode();
                String errMsg = (qr.error == null) ? "" : qr.error.getMessage();
                if (qr.type == 5)
                    this.events.fireAppendComplete(qr.tag,errNo,
                                                        errMsg,qr.localFile,
                                                        qr.remoteFile,qr.remoteDir);
                if (qr.type == 4)
                    this.events.fireUploadComplete(qr.tag,errNo,
                                                        errMsg,qr.localFile,
                                                        qr.remoteFile,qr.remoteDir);
            }
            qr.state = 99;
            this.removePendingRequest(qr);
        }
    }

    protected byte readPacketType(ByteInput packet)
    {
        return packet.getByteAt(0);
    }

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

    private void handleClose(ByteInput packet)
    {
        int iresponse = packet.readInt();
        String handle = packet.readRawString();
        int[] status = new int[]{0};
        if (this.server != null)
            this.server.onClose(handle,status);
        this.sendStatus(iresponse,status[0]);
    }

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

    private void handleRemove(ByteInput packet)
    {
        int iresponse = packet.readInt();
        String filePath = packet.readString("UTF8");
        int[] status = new int[]{0};
        if (this.server != null)
            this.server.onRemove(filePath,status);
        this.sendStatus(iresponse,status[0]);
    }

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

    private boolean continueWriteFile(SftpRequest qr)
    {
        boolean allComplete = true;
        switch (qr.state)
        {
        case 0:
            if (qr.handle == null)
                qr.state = 1;
            else
                qr.state = 3; //  already open
            break;
        case 1:
	        qr.addRequestId(this.sendPacket(SftpHelper.createOpenRequest(qr.remoteDir,qr.remoteFile,
				qr.type,qr.offset,this.protocolVersion,this.transferMode,2,this.pathMode,this.pathStyle,
				this.getChannel().getCharset())));
	        qr.state = 2;
	        break;
        case 2:
        {
            if (qr.responseCount() == 0)
			{
                allComplete = false;
				break;
            }
            int iresponse = qr.firstRequestId();
            boolean success = true;
            ByteInput packet = qr.firstResponse();
            try
            {
                this.checkResponse(packet,102,0,iresponse,
                                   "Open remote file");
            }
            catch (BaseException ex)
            {
                success = false;
                qr.retryCount++;
                this.invalidateCacheEntry(qr.remoteDir,qr.remoteFile);
                if (qr.retryCount > 5) throw ex;
            }
            if (success)
			{
                qr.retryCount = 0;
                qr.handle = packet.readBinary();
            }
            qr.dropRequestId();
            qr.dropResponse();
            if (success)
			{
                qr.state = 3;
            }
            else
			{
                qr.state = 1;
            }
            if (success)
			{
                this.putCache(qr.remoteDir + qr.remoteFile,false,qr.handle);
            }
            break;
        }
        case 3:
            while (qr.outstandingCount() < 5 && qr.bytesSent < qr.length)
			{
                try
                {
                    int writeSize = qr.length - (int)qr.bytesSent > this.bufferSize ?
                                        this.bufferSize :
                                        qr.length - (int)qr.bytesSent;
                    int sentRequestID = this.sendPacket(SftpHelper.createWriteRequest(qr.handle,
                            qr.offset,qr.buffer,
                            (int)qr.bytesSent,writeSize,
                            this.transferMode,this.localNewline,this.remoteNewline));
                    qr.offset += writeSize;
                    qr.bytesSent += writeSize;
                    qr.addRequestId(sentRequestID);
                }
                catch (IOException ex)
                {
                }
            }
            qr.state = 4;
            break;
        case 4:
        {
            int iresponse = qr.firstRequestId();
            if (qr.responseCount() != 0 &&
                iresponse >= qr.firstResponse().getIntAt(1))
			{
                this.checkResponse(qr.firstResponse(),101,0,iresponse,
                                   "Write remote file");
                qr.dropRequestId();
                qr.dropResponse();
                if (qr.outstandingCount() == 0)
                {
                    if (qr.bytesSent == qr.length)
                    {
                        qr.state = 99;
                        this.removePendingRequest(qr);
                        break;
                    }
                    qr.state = 3;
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

    private boolean continueReadFile(SftpRequest qr)
    {
        boolean allComplete = true;
        switch (qr.state)
        {
        case 0:
            if (qr.handle == null)
                qr.state = 1;
            else
                qr.state = 3;
            break;
        case 1:
            qr.addRequestId(this.sendPacket(SftpHelper.createOpenRequest(qr.remoteDir,qr.remoteFile,qr.type,
                                    qr.offset,this.protocolVersion,this.transferMode,this.overwrite,this.pathMode,
                                    this.pathStyle,this.getChannel().getCharset())));
            qr.state = 2;
            break;
        case 2:
        {
            if (qr.responseCount() == 0)
			{
                allComplete = false;
				break;
            }
            int iresponse = qr.firstRequestId();
            boolean success = true;
            ByteInput packet = qr.firstResponse();
            try
            {
                this.checkResponse(packet,102,0,iresponse,
                                   "Open remote file");
            }
            catch (BaseException ex)
            {
                success = false;
                this.invalidateCacheEntry(qr.remoteDir,qr.remoteFile);
                qr.retryCount++;
                if (qr.retryCount > 5) throw ex;
            }
            if (success)
			{
                qr.retryCount = 0;
                qr.handle = packet.readBinary();
            }
            qr.dropRequestId();
            qr.dropResponse();
            if (success)
			{
                qr.state = 3;
            }
            else
			{
                qr.state = 1;
            }
            if (success)
			{
                this.putCache(qr.remoteDir + qr.remoteFile,true,qr.handle);
            }
            break;
        }
        case 3:
            while (qr.outstandingCount() < 5 &&
                    qr.offset - qr.baseOffset < qr.length)
			{
                int readSize = (int)((this.bufferSize < qr.length + qr.baseOffset - qr.offset) ?
                        this.bufferSize :
                        qr.length + qr.baseOffset - qr.offset);
                int sentRequestID = this.sendPacket(SftpHelper.createReadRequest(qr.handle,
                                   qr.offset,readSize));
                qr.offset += readSize;
                qr.addRequestId(sentRequestID);
            }
            qr.state = 4;
            break;
        case 4:
        {
            int iresponse = qr.firstRequestId();
            if (qr.responseCount() != 0 &&
                iresponse >= qr.firstResponse().getIntAt(1))
			{
                ByteInput packet = qr.firstResponse();
                this.checkResponse(packet,103,1,iresponse,
                                   "Read remote file");
                if (packet.getByteAt(0) == 103)
                {
                    int size = packet.readInt();
                    packet.readInto(qr.buffer,qr.bytesReceived,size);
                    qr.bytesReceived += size;
                }
                qr.dropResponse();
                qr.dropRequestId();
                if (qr.outstandingCount() == 0)
                {
                    if (qr.bytesReceived != qr.length &&
                        qr.offset - qr.baseOffset != qr.length)
                    {
                        qr.state = 3;
                        break;
                    }
                    qr.state = 99;
                    this.removePendingRequest(qr);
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

    private String appendSlash(String pathName)
    {
        if (ByteArrays.isEmpty(pathName) ||
            pathName.endsWith("/")) return pathName;
        return pathName + "/";
    }

    private String canonicalizePath(String pathName)
    {
        SftpRequest qr = this.createRequest(22);
        qr.remoteDir = pathName;
        this.executeRequest(qr);
        return qr.remoteDir;
    }

    private void processCanonicalize(SftpRequest qr)
    {
        done:
        {
            try
            {
                switch (qr.state)
                {
                case 0:
                {
                    ByteInput packet = SftpHelper.createPacket((byte)16);
                    packet.writeString(qr.remoteDir,this.getChannel().getCharset());
                    if (qr.realPathControl == 2 ||
                        qr.realPathControl == 3)
                        packet.writeByte((byte)qr.realPathControl);
                    qr.addRequestId(this.sendPacket(packet));
                    qr.state = 2;
                    break;
                }
                case 2:
                    break;
                default:
                    break done;
                }
                if (qr.responseCount() == 0)
                {
                    this.getChannel().processEvents();
                }
                else
                {
                    int iresponse = qr.firstRequestId();
                    ByteInput packet = qr.firstResponse();
                    this.checkResponse(packet,104,2,iresponse,
                                       "Canonicalize path");
                    qr.dropRequestId();
                    qr.dropResponse();
                    if (packet.getIntAt(5) == 2)
                    {
                        String message = "Cannot resolve path \"" + qr.remoteDir +
                                         "\": path does not exist.";
                        throw new BaseException(1106,message);
                    }
                    packet.readInt();
                    qr.remoteDir = packet.readString(this.getChannel().getCharset());
                    if (!qr.remoteDir.endsWith(PathConstants.SEPARATOR))
                        qr.remoteDir = qr.remoteDir + PathConstants.SEPARATOR;
                    qr.state = 11;
                }
            }
            catch (Exception e)
            {
                if (e instanceof BaseException)
                    qr.error = (BaseException)e;
                else qr.error = new BaseException(e);
                this.events.fireError(qr.tag,qr.error.getCode(),qr.error.getMessage(),qr.localFile,
                                            qr.remoteFile);
                qr.state = 11;
            }
        }
        if (qr.state == 11)
        {
            qr.state = 99;
            this.removePendingRequest(qr);
        }
    }

    private void runCloseFileHandle(SftpRequest qr)
    {
        switch (qr.state)
        {
        case 2:
            if (qr.responseCount() == 0)
			{
                break;
            }
            this.checkResponse(qr.firstResponse(),101,0,qr.firstRequestId(),"Close file handle");
            qr.dropRequestId();
            qr.dropResponse();
            this.removePendingRequest(qr);
            break;
        default:
            break;
        }
    }

    private ByteInput createSetTimesPacket(SftpRequest qr)
    {
        ByteInput filePacket = null;
        try
        {
            if (this.protocolVersion >= 4 && qr.handle != null)
			{
                filePacket = SftpHelper.createPacket((byte)0x0a);
                filePacket.writeBinary(qr.handle);
            }
            else
			{
                String pathEx = SftpHelper.combinePath(this.pathMode,
                            this.remotePath,qr.remoteFile);
                filePacket = SftpHelper.createPacket((byte)0x09);
                filePacket.writeString(pathEx,this.getChannel().getCharset());
            }
            ArchiveEntry fileAttrs = new ArchiveEntry();
            File file = new File(qr.localFile);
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
            packet.setIntAt(0,(long)(packet.getLength() - 4));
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

    private void checkResponse(ByteInput data, int responseType, int expectedCode, int expectedId, String subject)
    {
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

    public SftpRequest createRequest(int requestCode)
    {
        SftpRequest qr = new SftpRequest();
        qr.type = requestCode;
        this.initRequest(qr);
        this.addPendingRequest(qr);
        return qr;
    }

    public void executeRequest(SftpRequest qr)
    {
        qr.tag = "";
        try
        {
            while (qr.state != 99)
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
            this.removePendingRequest(qr);
            throw ex;
        }
        if (qr.error != null)
		{
            this.removePendingRequest(qr);
            throw qr.error;
        }
    }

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
        this.connected = true;
    }

}
