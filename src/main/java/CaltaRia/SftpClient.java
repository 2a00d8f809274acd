/*
 * Implements an SFTP client on top of the SSH session inherited from SshClient. Each public
 * operation becomes a numbered action run by performAction, which builds SFTP request packets,
 * sends them through handleDhMessage on the session channel and waits in readResponse for the
 * reply carrying the matching request id. Incoming channel data is reassembled by onChannelData
 * into whole packets and placed on responseQueue, where readResponse and the transfer loops
 * consume it. Downloads and uploads run either one request at a time or as pipelined per-file step
 * machines that keep several reads or writes outstanding and can work through a queue of file
 * pairs. Shared state (current action, abort flag, queues, request ids) is guarded by the
 * inherited lock, only one action runs at a time, results reach the caller through the
 * TransferCallbacks listener, and when usingChannel is set most operations are handed to an
 * SftpChannel instead.
 */
package CaltaRia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Implements TransferListener so that the SftpChannel built by openChannel, which is given this
 * object through attach, can report back through the callbacks at the end of the class.
 */
public class SftpClient extends SshClient implements TransferListener {
  /**
   * Protocol version both sides use: the smaller of requestedVersion and the version in the
   * server's VERSION reply, set by action 1. Many packet layouts branch on it: at 4 and above STAT
   * and MKDIR carry extra fields, at 3 and below each NAME entry carries a long name, and above 2
   * an error STATUS carries readable text.
   */
  public int negotiatedVersion;
  /**
   * Version sent in the INIT packet; the ProtocolVersion setting changes it and resetState2 puts
   * it back to 3 on every close.
   */
  private int requestedVersion;
  /**
   * 0 for binary and 1 for text; only 1 turns on end-of-line replacement in the transfer loops.
   */
  private int transferMode;
  /**
   * True while handleDhMessage is writing a packet; other senders wait on the lock until it
   * clears, so two packets never interleave on the channel.
   */
  private boolean writeInProgress;
  private boolean packetWaiting;
  /**
   * Raised by disconnectSession; the async transfer loops read it directly, checkInterrupt turns
   * it into an Interrupted error, and performAction lowers it whenever a new action starts.
   */
  private boolean abortRequested;
  /**
   * Status code of the last SSH_FXP_STATUS reply that readResponse accepted; callers read it right
   * after sendPacket to tell an allowed non-zero status, such as the end of a file, from plain
   * success.
   */
  private int statusCode;
  /**
   * Request id of the last reply read; waitForEvent compares it with requestId to learn whether
   * any sent request is still unanswered.
   */
  private int responseId;
  /**
   * Number of the action performAction is running, 0 when idle; starting a second action while it
   * is non-zero fails with 143.
   */
  private int currentAction;
  /**
   * Channel the SFTP subsystem runs on, opened by action 1; every packet from handleDhMessage is
   * written to it and readResponse waits on its send window.
   */
  private SshChannel sessionChannel;
  /**
   * When true, the connect and change-directory actions send the directory through
   * canonicalizePath; the DisableRealPath setting stores the inverse.
   */
  private boolean resolveRemotePath;
  private String remoteDirectory;
  private String remoteFile;
  /**
   * Argument of the next path action, set by the public wrappers before performAction runs and
   * cleared when the action ends, except after a connect.
   */
  private String pendingPath;
  private String localFile;
  private boolean ignoreCase;
  private OutputStream localOutput;
  private InputStream localInput;
  /**
   * Byte offset a single-file transfer starts or resumes at; the transfer code sets it back to 0
   * once that file is set up.
   */
  private long startOffset;
  /**
   * Most bytes a download keeps before it is cut off; 0 means no limit.
   */
  private long transferLimit;
  /**
   * Bytes requested by each READ and the size of each WRITE chunk, kept between 4096 and 131072 by
   * setMaxFileData.
   */
  private int maxFileData;
  /**
   * headerBuffer, headerPos, packetLength, packetBuffer, packetPos and parseState hold
   * onChannelData's progress through a packet that may span several channel messages: state 0
   * collects the 4-byte length, state 1 collects the body.
   */
  private byte[] headerBuffer;
  private int headerPos;
  private int packetLength;
  private byte[] packetBuffer;
  private int packetPos;
  /**
   * Complete packets waiting to be read; each is positioned just after its type byte, so readInt
   * yields the request id, while getInt(1) reads that id without moving.
   */
  private Vector responseQueue;
  private int parseState;
  /**
   * Last request id assigned by handleDhMessage; after a reset the first request gets 1.
   */
  private int requestId;
  /**
   * Handle of the open directory; emptyBytes means none is open, and closeHandle sends nothing for
   * it.
   */
  private byte[] dirHandle;
  /**
   * Cached attributes of the remote file, filled by actions 12 and 13 and dropped whenever the
   * remote file name or GetSymLinkAttrs changes.
   */
  private ArchiveEntry fileAttrs;
  private String fileTimeFormat;
  /**
   * Entries accepted by the last listing; cleared when a listing starts and when the remote
   * directory changes.
   */
  private Vector listEntries;
  /**
   * Passed to openOutput and createOpenRequest, and copied into the channel's text mode by
   * flushPending and openChannel.
   */
  private boolean partialTransfer;
  private boolean allowBackslashInName;
  private boolean asyncTransfer;
  private boolean preserveFileTime;
  /**
   * How many requests one file may have outstanding in the pipelined loops; the async upload
   * lowers it for a file whose write fails while others are still in flight.
   */
  private int maxOutstanding;
  private TransferCallbacks listener;
  /**
   * serverEol and localEol are the end-of-line byte sequences swapped in text mode: downloads
   * replace serverEol with localEol and uploads the reverse; action 1 may replace serverEol with
   * the server's newline extension.
   */
  private byte[] serverEol;
  private byte[] localEol;
  /**
   * When set, an upload that reaches the end of its input keeps polling for more data until the
   * TransferWindow built from realTimeAgeLimit runs out, and each acknowledged write restarts that
   * window.
   */
  private boolean realTimeUpload;
  private boolean checkInterrupt;
  private int realTimeAgeLimit;
  /**
   * Pending transfers stored as flat pairs: a remote path at an even index and its local path
   * right after it.
   */
  private Vector transferQueue;
  /**
   * Most queued transfers that may be open at once.
   */
  private int simultaneousLimit;
  /**
   * Sent as an extra byte in REALPATH requests when it is 2 or 3; any other value sends none.
   */
  private int realPathControl;
  private int channelTimeout;
  private String[] ignoreEntries;
  private String fileMaskDelimiter;
  private String excludeFileMask;
  private String sftpServerExec;
  /**
   * freeSpace and totalSpace are filled by getSpaceInfo or the channel's disk-space query, and are
   * 0 after a failed query.
   */
  private long freeSpace;
  private long totalSpace;
  /**
   * Channel used when usingChannel is set; openChannel creates it once and resetConnection
   * replaces it.
   */
  private SftpChannel channel;
  private boolean lastFailed;
  private boolean getSymLinkAttrs;
  private boolean reconnectOnError;
  private boolean normalizeRemotePath;
  private boolean usingChannel;
  /**
   * Error caught by the running action; performAction rethrows it when the action ends.
   */
  private BaseException lastException;
  /**
   * Attributes of the directory entry readDirectory is handling, set only while that entry is
   * filtered and passed to addEntry so the Attr* settings can be read from a dir-list callback;
   * null at all other times.
   */
  private ArchiveEntry currentAttrs;

  /**
   * Sets every field, takes the event target as listener when it implements TransferCallbacks,
   * then runs resetState2, which allocates the header and packet buffers and sets the encoding
   * that the packet code needs.
   */
  public SftpClient(Object eventTarget, Object logger) {
    super(eventTarget, logger);
    this.negotiatedVersion = 0;
    this.requestedVersion = 3;
    this.transferMode = 0;
    this.writeInProgress = false;
    this.packetWaiting = false;
    this.abortRequested = false;
    this.statusCode = 0;
    this.responseId = 0;
    this.currentAction = 0;
    this.sessionChannel = null;
    this.resolveRemotePath = true;
    this.remoteDirectory = "";
    this.remoteFile = "";
    this.pendingPath = "";
    this.localFile = "";
    this.ignoreCase = true;
    this.localOutput = null;
    this.localInput = null;
    this.startOffset = 0L;
    this.transferLimit = 0L;
    this.maxFileData = 0;
    this.headerBuffer = null;
    this.headerPos = 0;
    this.packetLength = 0;
    this.packetBuffer = null;
    this.packetPos = 0;
    this.responseQueue = new Vector();
    this.parseState = 0;
    this.requestId = 0;
    this.dirHandle = SftpClient.emptyBytes;
    this.fileAttrs = null;
    this.fileTimeFormat = "";
    this.listEntries = new Vector();
    this.partialTransfer = false;
    this.allowBackslashInName = false;
    this.asyncTransfer = true;
    this.preserveFileTime = false;
    this.maxOutstanding = 8;
    this.listener = null;
    this.serverEol = DefaultBytes.SERVER_EOL;
    this.localEol = DefaultBytes.LOCAL_EOL;
    this.realTimeUpload = false;
    this.checkInterrupt = true;
    this.realTimeAgeLimit = 1;
    this.transferQueue = new Vector();
    this.simultaneousLimit = 5;
    this.realPathControl = 1;
    this.channelTimeout = 2000;
    this.ignoreEntries = new String[0];
    this.fileMaskDelimiter = "";
    this.excludeFileMask = "";
    this.sftpServerExec = "";
    this.freeSpace = 0L;
    this.totalSpace = 0L;
    this.channel = null;
    this.lastFailed = false;
    this.getSymLinkAttrs = false;
    this.reconnectOnError = true;
    this.normalizeRemotePath = true;
    this.usingChannel = false;
    this.lastException = null;
    this.currentAttrs = null;
    if (eventTarget instanceof TransferCallbacks) {
      this.listener = (TransferCallbacks) eventTarget;
    }
    this.resetState2();
    this.setConfigured(false);
  }

  /**
   * Returns per-connection state and most settings to their defaults; resetOnClose calls it after
   * every close, so settings such as ProtocolVersion, MaxFileData, AsyncTransfer or
   * PreserveFileTime must be set again for each connection, while ExcludeFileMask, SftpServerExec,
   * GetSymLinkAttrs and NormalizeRemotePath keep their values.
   */
  private void resetState2() {
    this.negotiatedVersion = 0;
    this.requestedVersion = 3;
    this.transferMode = 0;
    this.writeInProgress = false;
    this.packetWaiting = false;
    this.abortRequested = false;
    this.statusCode = 0;
    this.responseId = 0;
    this.currentAction = 0;
    this.sessionChannel = null;
    this.resolveRemotePath = true;
    this.remoteDirectory = "";
    this.remoteFile = "";
    this.pendingPath = "";
    this.localFile = "";
    this.ignoreCase = true;
    this.startOffset = 0L;
    this.transferLimit = 0L;
    this.maxFileData = 0;
    this.freeSpace = 0L;
    this.totalSpace = 0L;
    this.headerBuffer = null;
    this.headerPos = 0;
    this.packetLength = 0;
    this.packetBuffer = null;
    this.packetPos = 0;
    this.responseQueue = new Vector();
    this.parseState = 0;
    this.requestId = 0;
    this.dirHandle = SftpClient.emptyBytes;
    this.fileAttrs = null;
    this.fileTimeFormat = "";
    this.listEntries = new Vector();
    this.partialTransfer = false;
    this.allowBackslashInName = false;
    this.asyncTransfer = true;
    this.preserveFileTime = false;
    this.maxOutstanding = 8;
    this.serverEol = DefaultBytes.SERVER_EOL;
    this.localEol = DefaultBytes.LOCAL_EOL;
    this.realTimeUpload = false;
    this.checkInterrupt = true;
    this.realTimeAgeLimit = 1;
    this.transferQueue = new Vector();
    this.simultaneousLimit = 5;
    this.realPathControl = 1;
    this.ignoreEntries = new String[0];
    this.fileMaskDelimiter = "";
    // Local streams are closed here even when the caller supplied them through setLocalOutput or
    // setLocalInput, and close errors are ignored.
    if (this.localOutput != null) {
      try {
        this.localOutput.close();
      } catch (IOException ex) {
      }
      this.localOutput = null;
    }
    if (this.localInput != null) {
      try {
        this.localInput.close();
      } catch (IOException ex) {
      }
      this.localInput = null;
    }
    // onChannelData reads the length prefix into this 4-byte buffer and the body into the packet
    // buffer that setMaxFileData allocates below.
    this.headerBuffer = new byte[4];
    this.setChannelFlag(true);
    this.setSessionFlag(true);
    this.setMaxFileData(32768);
    this.setEncoding("UTF8");
  }

  @Override
  public void setCallbacks(Object useCallbacks) {
    if (useCallbacks instanceof TransferCallbacks) {
      this.listener = (TransferCallbacks) useCallbacks;
    }
    super.setCallbacks(useCallbacks);
  }

  public void startAction(int action) {
    this.performAction(action);
  }

  public void setPendingPath(String path) {
    this.pendingPath = path;
  }

  public Vector getListEntries() {
    return this.listEntries;
  }

  /**
   * Reports whether no action is currently running.
   */
  public boolean resetState() {
    return this.currentAction == 0;
  }

  public void setIgnoreCase(boolean newValue) {
    this.ignoreCase = newValue;
  }

  public boolean isIgnoreCase() {
    return this.ignoreCase;
  }

  /**
   * Clamps the chunk size and resizes the receive buffer to a full chunk plus 256 bytes for the
   * fields around it, never under 32768: a request for 1000 gives 4096 with a 32768-byte buffer,
   * and 200000 gives 131072 with a 131328-byte buffer.
   */
  public void setMaxFileData(int size) {
    this.maxFileData = Math.max(4096, Math.min(size, 131072));
    this.packetBuffer = new byte[Math.max(this.maxFileData + 256, 32768)];
  }

  public int getMaxFileData() {
    return this.maxFileData;
  }

  private String getLocalEol() {
    return ByteArrays.bytesToText(this.localEol);
  }

  private void setLocalEol(String value) {
    this.localEol = ByteArrays.textToBytes(value);
  }

  private String getServerEol() {
    return ByteArrays.bytesToText(this.serverEol);
  }

  private void setServerEol(String value) {
    this.serverEol = ByteArrays.textToBytes(value);
  }

  /**
   * Only 0 (binary) and 1 (text) are accepted; anything else throws 202 and keeps the current
   * mode.
   */
  public void setTransferMode(int newMode) {
    if (newMode == 0 || newMode == 1) {
      this.transferMode = newMode;
      return;
    }
    throw new BaseException(202, "TransferMode must be either tmBinary or tmASCII.");
  }

  /**
   * Returns the transfer mode stored by setTransferMode.
   */
  public int isOutboundAead() {
    return this.transferMode;
  }

  /**
   * Stores the flag used when opening local and remote files and, when a channel already exists,
   * passes it on to that channel's text mode as well.
   */
  public void flushPending(boolean value) {
    this.partialTransfer = value;
    if (this.channel != null) {
      this.channel.setTextMode(value);
    }
  }

  public boolean isInboundAead() {
    return this.partialTransfer;
  }

  /**
   * Stores the local file path used by single-file transfers and by the hash check.
   */
  public void stripVersionPrefix(String path) {
    this.localFile = path;
  }

  public String getLocalFile() {
    return this.localFile;
  }

  /**
   * Sets the remote file name, on the channel when usingChannel is set, and drops the cached
   * attributes so the next getFileAttrs fetches them for the new name.
   */
  public void isAeadCipher(String path) {
    if (this.usingChannel) {
      this.channel.setRemoteFileName(path);
    } else {
      this.remoteFile = path;
    }
    this.fileAttrs = null;
  }

  public String getRemoteFile() {
    if (this.usingChannel) {
      return this.channel.getRemoteFileName();
    }
    return this.remoteFile;
  }

  public long getStartOffset() {
    return this.startOffset;
  }

  /**
   * Stores the byte offset at which the next single-file transfer starts.
   */
  public void formatTime(long byteOffset) {
    this.startOffset = byteOffset;
  }

  public long getTransferLimit() {
    return this.transferLimit;
  }

  public void setTransferLimit(long limit) {
    this.transferLimit = limit;
  }

  /**
   * Changes the remote directory: with a channel it is delegated, otherwise action 11 joins and
   * resolves the path against the current directory. Action 11 needs no session, so this also
   * works before connecting.
   */
  public void logDebug(String newPath) {
    if (this.usingChannel) {
      this.channel.changeRemoteDirectory(newPath);
      return;
    }
    synchronized (this.lock) {
      this.setPendingPath(newPath);
      this.performAction(11);
    }
  }

  /**
   * Read under the lock because action 11 and the connect action replace the value.
   */
  public String getRemoteDirectory() {
    if (this.usingChannel) {
      return this.channel.getRemotePath();
    }
    String s;
    synchronized (this.lock) {
      s = this.remoteDirectory;
    }
    return s;
  }

  public void setResolveRemotePath(boolean newValue) {
    this.resolveRemotePath = newValue;
  }

  public boolean isResolveRemotePath() {
    return this.resolveRemotePath;
  }

  @Override
  public void resetOnClose() {
    super.resetOnClose();
    this.resetState2();
  }

  /**
   * Action 5 is the plain upload; resumeUpload runs action 4 instead, which opens the remote file
   * without first reading its attributes and counts startOffset as already sent.
   */
  public void upload() {
    this.performAction(5);
  }

  /**
   * Without a channel, action 14 opens the file through openRemoteFile and closes the handle
   * again, so the call succeeds when the file can be opened; it does not change fileAttrs.
   */
  public void fetchFileAttributes(String path) {
    if (this.usingChannel) {
      this.channel.setRemoteFileName(path);
      this.channel.getFileAttributes(false);
      return;
    }
    this.setPendingPath(path);
    this.performAction(14);
  }

  /**
   * Action 6 joins a relative path to the remote directory; a path starting with the root is used
   * as given.
   */
  public void deleteFile(String path) {
    if (this.usingChannel) {
      this.channel.setRemoteFileName(path);
      this.channel.deleteFile(false);
      return;
    }
    this.setPendingPath(path);
    this.performAction(6);
  }

  public void download() {
    this.performAction(3);
  }

  @Override
  public void waitForIdle() throws BaseException {
    this.performAction(0);
  }

  /**
   * Fills listEntries and fires one dir-list event per accepted entry.
   */
  public void listDirectory() {
    if (this.usingChannel) {
      this.channel.listDirectory(false);
      return;
    }
    this.performAction(8);
  }

  @Override
  protected void resetConnection() {
    if (this.usingChannel) {
      super.resetConnection();
      this.resetStatus();
      this.channel = null;
      this.openChannel();
      this.channel.changeRemoteDirectory("");
      return;
    }
    this.performAction(1);
  }

  @Override
  public void disconnect() {
    this.performAction(26);
  }

  /**
   * Action 9 creates every missing directory along the path, not only the last one.
   */
  public void makeDirectory(String path) {
    if (this.usingChannel) {
      this.channel.makeDirectory(path, false);
      return;
    }
    this.setPendingPath(path);
    this.performAction(9);
  }

  public void removeDirectory(String path) {
    if (this.usingChannel) {
      this.channel.removeDirectory(path, false);
      return;
    }
    this.setPendingPath(path);
    this.performAction(10);
  }

  /**
   * The given path is the new name; the file renamed is RemoteFile in the remote directory.
   */
  public void renameFile(String path) {
    if (this.usingChannel) {
      this.channel.renameFile(path, false);
      return;
    }
    this.setPendingPath(path);
    this.performAction(7);
  }

  public void setLocalOutput(OutputStream streamOut) {
    this.localOutput = streamOut;
  }

  public void resumeUpload() {
    this.performAction(4);
  }

  public void setLocalInput(InputStream streamIn) {
    this.localInput = streamIn;
  }

  /**
   * Sends fileAttrs to the server with action 12, which then rereads the attributes; fileAttrs
   * must first be set through setFileAttrs or getFileAttrs or the action fails with 1100.
   */
  public void setFileAttributes() {
    if (this.usingChannel) {
      this.channel.setFileAttributes(this.fileAttrs, false);
      return;
    }
    this.startAction(12);
  }

  /**
   * Stores remote then local, the reverse of the parameter order, because processQueue and the
   * async loops read the first element of each pair as remote and the second as local.
   */
  public void queueTransfer(String localFileName, String remoteFileName) {
    synchronized (this.lock) {
      this.transferQueue.add(remoteFileName);
      this.transferQueue.add(localFileName);
    }
  }

  public void clearTransfers() {
    synchronized (this.lock) {
      this.transferQueue.clear();
    }
  }

  @Override
  protected String config(ConfigSetting prop) {
    if (prop.matches("FileTimeFormat")) {
      if (prop.isQuery()) {
        return this.fileTimeFormat;
      }
      this.fileTimeFormat = prop.stringValue();
    } else if (prop.matches("TransferMode")) {
      if (prop.isQuery()) {
        return "" + this.isOutboundAead();
      }
      this.setTransferMode(prop.intValue());
    } else if (prop.matches("DisableRealPath")) {
      if (prop.isQuery()) {
        return "" + !this.isResolveRemotePath();
      }
      this.setResolveRemotePath(!prop.boolValue());
    } else if (prop.matches("MaxFileData")) {
      if (prop.isQuery()) {
        return "" + this.getMaxFileData();
      }
      this.setMaxFileData(prop.intValue());
    } else if (prop.matches("ProtocolVersion")) {
      if (prop.isQuery()) {
        return "" + this.requestedVersion;
      }
      this.requestedVersion = prop.intValue();
    } else if (prop.matches("IgnoreFileMaskCasing")) {
      if (prop.isQuery()) {
        return "" + this.isIgnoreCase();
      }
      this.setIgnoreCase(prop.boolValue());
    } else if (prop.matches("StartByte")) {
      if (prop.isQuery()) {
        return "" + this.getStartOffset();
      }
      this.formatTime(prop.longValue());
    } else if (prop.matches("TransferredDataLimit")) {
      if (prop.isQuery()) {
        return "" + this.getTransferLimit();
      }
      this.setTransferLimit(prop.longValue());
    } else if (prop.matches("ResetRemotePath")) {
      if (prop.isQuery()) {
        return this.remoteDirectory;
      }
      this.setRemoteDirectory(prop.stringValue());
    } else if (prop.matches("LocalEOL")) {
      if (prop.isQuery()) {
        return "" + this.getLocalEol();
      }
      this.setLocalEol(prop.stringValue());
    } else if (prop.matches("ServerEOL")) {
      if (prop.isQuery()) {
        return "" + this.getServerEol();
      }
      this.setServerEol(prop.stringValue());
    } else if (prop.matches("RealTimeUpload")) {
      if (prop.isQuery()) {
        return "" + this.realTimeUpload;
      }
      this.realTimeUpload = prop.boolValue();
    } else if (prop.matches("CheckInterrupt")) {
      if (prop.isQuery()) {
        return "" + this.checkInterrupt;
      }
      this.checkInterrupt = prop.boolValue();
    } else if (prop.matches("RealTimeUploadAgeLimit")) {
      if (prop.isQuery()) {
        return "" + this.realTimeAgeLimit;
      }
      this.realTimeAgeLimit = prop.intValue();
    } else if (prop.matches("IgnoreEntries")) {
      if (prop.isQuery()) {
        return ByteArrays.joinList(this.ignoreEntries, ",");
      }
      this.ignoreEntries = ByteArrays.splitList(prop.stringValue(), ",", true, false);
    } else if (prop.matches("SimultaneousTransferLimit")) {
      if (prop.isQuery()) {
        return "" + this.simultaneousLimit;
      }
      this.simultaneousLimit = prop.intValue();
    } else if (prop.matches("NegotiatedProtocolVersion") && prop.isQuery()) {
      return "" + this.negotiatedVersion;
    } else if (prop.matches("RealPathControlFlag")) {
      if (prop.isQuery()) {
        return "" + this.realPathControl;
      }
      this.realPathControl = prop.intValue();
    } else if (prop.matches("AllowBackslashInName")) {
      if (prop.isQuery()) {
        return "" + this.allowBackslashInName;
      }
      this.allowBackslashInName = prop.boolValue();
    } else if (prop.matches("ReadLink") && !prop.isQuery()) {
      return this.readLink(prop.stringValue());
    } else if (prop.matches("SendSFTPPacket") && !prop.isQuery()) {
      return this.sendRawPacket(prop.stringValue());
    } else if (prop.matches("AsyncTransfer")) {
      if (prop.isQuery()) {
        return "" + this.asyncTransfer;
      }
      this.asyncTransfer = prop.boolValue();
    } else if (prop.matches("PreserveFileTime")) {
      if (prop.isQuery()) {
        return "" + this.preserveFileTime;
      }
      this.preserveFileTime = prop.boolValue();
    } else if (prop.matches("MaxOutstandingPackets")) {
      if (prop.isQuery()) {
        return "" + this.maxOutstanding;
      }
      this.maxOutstanding = prop.intValue();
    } else if (prop.matches("FileMaskDelimiter")) {
      if (prop.isQuery()) {
        return this.fileMaskDelimiter;
      }
      // Delimiter and exclude mask are stored as the raw value of the setting.
      this.fileMaskDelimiter = prop.rawValue();
    } else if (prop.matches("ExcludeFileMask")) {
      if (prop.isQuery()) {
        return this.excludeFileMask;
      }
      this.excludeFileMask = prop.rawValue();
    } else if (prop.matches("CheckFileHash") && prop.isQuery()) {
      this.performAction(15);
    } else if (prop.matches("FreeSpace") && prop.isQuery()) {
      return "" + this.freeSpace;
    } else if (prop.matches("TotalSpace") && prop.isQuery()) {
      return "" + this.totalSpace;
    } else if (prop.matches("GetSpaceInfo") && prop.isQuery()) {
      if (this.usingChannel) {
        this.channel.queryDiskSpace(false);
        this.freeSpace = this.channel.getAvailableBytes();
        this.totalSpace = this.channel.getTotalBytes();
      } else {
        this.performAction(16);
      }
    } else if (prop.matches("GetSymLinkAttrs")) {
      if (prop.isQuery()) {
        return "" + this.getSymLinkAttrs;
      }
      // Only a real change drops fileAttrs, since the cached attributes were fetched with the
      // other STAT variant.
      if (this.getSymLinkAttrs != prop.boolValue()) {
        this.getSymLinkAttrs = prop.boolValue();
        this.fileAttrs = null;
      }
    } else if (prop.matches("NormalizeRemotePath")) {
      if (prop.isQuery()) {
        return "" + this.normalizeRemotePath;
      }
      this.normalizeRemotePath = prop.boolValue();
    } else if (prop.matches("AttrAccessTime") && prop.isQuery()) {
      return this.currentAttrs == null ? "" : SftpHelper.formatDisplayTime(this.currentAttrs.mtime, this.fileTimeFormat, "MM/dd/yyyy HH:mm:ss");
    } else if (prop.matches("AttrCreationTime") && prop.isQuery()) {
      return this.currentAttrs == null ? "" : SftpHelper.formatDisplayTime(this.currentAttrs.atime, this.fileTimeFormat, "MM/dd/yyyy HH:mm:ss");
    } else if (prop.matches("AttrFileType") && prop.isQuery()) {
      return this.currentAttrs == null ? "-1" : this.currentAttrs.extraFlags + "";
    } else if (prop.matches("AttrGroupId") && prop.isQuery()) {
      return this.currentAttrs == null ? "" : this.currentAttrs.group;
    } else if (prop.matches("AttrLinkCount") && prop.isQuery()) {
      return this.currentAttrs == null ? "-1" : this.currentAttrs.extraInt + "";
    } else if (prop.matches("AttrOwnerId") && prop.isQuery()) {
      return this.currentAttrs == null ? "" : this.currentAttrs.owner;
    } else if (prop.matches("AttrPermission") && prop.isQuery()) {
      return this.currentAttrs == null ? "-1" : this.currentAttrs.mode + "";
    } else {
      if (!prop.matches("SftpServerExec")) {
        return super.config(prop);
      }
      if (prop.isQuery()) {
        return this.sftpServerExec;
      }
      this.sftpServerExec = prop.stringValue();
    }
    return "";
  }

  /**
   * Builds one log line describing an SFTP packet: direction, numeric type, the type's name,
   * request id, size and, for a few types, their main fields, optionally followed by a hex dump.
   * Outgoing packets still carry their 4-byte length in front while incoming ones start at the
   * type byte, which is what offset accounts for.
   */
  public static String formatPacket(ByteInput message, boolean isWriting, boolean includeDetail, boolean includeData) {
    StringBuffer results = new StringBuffer();
    StringBuffer buf = new StringBuffer();
    results.append("[SFTP] ");
    results.append(isWriting ? "Outgoing" : "Incoming");
    results.append(" packet type ");
    int offset = isWriting ? 4 : 0;
    String msgType = "------";
    int itype = message.getByte(offset) & 255;
    results.append("(" + itype + ")");
    // Pads so the colons line up: type 5 gives "(5)  : ", 16 gives "(16) : " and 101 gives "(101):
    // ".
    results.append(itype >= 100 ? ": " : (itype >= 10 ? " : " : "  : "));
    // The switch is on the signed byte, so types 200 and 201 arrive as -56 and -55.
    switch ((byte) itype) {
      case 1:
        msgType = "SSH_FXP_INIT";
        break;
      case 2:
        msgType = "SSH_FXP_VERSION";
        break;
      case 3:
        msgType = "SSH_FXP_OPEN";
        break;
      case 4:
        msgType = "SSH_FXP_CLOSE";
        break;
      case 5:
        msgType = "SSH_FXP_READ";
        break;
      case 6:
        msgType = "SSH_FXP_WRITE";
        break;
      case 7:
        msgType = "SSH_FXP_LSTAT";
        break;
      case 8:
        msgType = "SSH_FXP_FSTAT";
        break;
      case 9:
        msgType = "SSH_FXP_SETSTAT";
        break;
      case 10:
        msgType = "SSH_FXP_FSETSTAT";
        break;
      case 11:
        msgType = "SSH_FXP_OPENDIR";
        break;
      case 12:
        msgType = "SSH_FXP_READDIR";
        break;
      case 13:
        msgType = "SSH_FXP_REMOVE";
        break;
      case 14:
        msgType = "SSH_FXP_MKDIR";
        break;
      case 15:
        msgType = "SSH_FXP_RMDIR";
        break;
      case 16:
        msgType = "SSH_FXP_REALPATH";
        break;
      case 17:
        msgType = "SSH_FXP_STAT";
        break;
      case 18:
        msgType = "SSH_FXP_RENAME";
        break;
      case 19:
        msgType = "SSH_FXP_READLINK";
        break;
      case 20:
        msgType = "SSH_FXP_SYMLINK";
        break;
      case 101:
        msgType = "SSH_FXP_STATUS";
        break;
      case 102:
        msgType = "SSH_FXP_HANDLE";
        break;
      case 103:
        msgType = "SSH_FXP_DATA";
        break;
      case 104:
        msgType = "SSH_FXP_NAME";
        break;
      case 105:
        msgType = "SSH_FXP_ATTRS";
        break;
      case -56:
        msgType = "SSH_FXP_EXTENDED";
        break;
      case -55:
        msgType = "SSH_FXP_EXTENDED_REPLY";
        break;
    }
    results.append(msgType);
    // pkt is a separate reader over the packet bytes, so reading fields does not move message;
    // readRaw(offset) steps over the length prefix of outgoing packets.
    ByteInput pkt = new ByteInput(message.toByteArray());
    pkt.readRaw(offset);
    // INIT and VERSION carry a version number where every other packet carries a request id.
    if (message.getByte(offset) != 1 && message.getByte(offset) != 2) {
      results.append(", RequestId: " + message.getInt(offset + 1));
    }
    // The size leaves out the outgoing length prefix.
    results.append(", Size: " + (message.length() - offset));
    long ival1 = 0L;
    long ival2 = 0L;
    byte[] rval = SftpClient.emptyBytes;
    switch (message.getByte(offset)) {
      case 3:
        // Each branch first skips the type byte and the request id before reading that type's own
        // fields.
        pkt.skipByte();
        pkt.readInt();
        results.append(" (Path=" + pkt.readString("UTF8") + ")");
        break;
      case 5:
        pkt.skipByte();
        pkt.readInt();
        byte[] handle = pkt.readBytes();
        long readOffset = pkt.readLong();
        // The length is unsigned on the wire; masking keeps values at or above 2^31 positive, so a
        // raw -1 shows as 4294967295.
        long size = ((long) pkt.readInt()) & 4294967295L;
        results.append(" (Offset=" + readOffset + " Len=" + size + " Handle=" + ByteArrays.toHex(handle) + ")");
        break;
      case 6:
        pkt.skipByte();
        pkt.readInt();
        byte[] writeHandle = pkt.readBytes();
        long writeOffset = pkt.readLong();
        long writeLen = ((long) pkt.readInt()) & 4294967295L;
        results.append(" (Offset=" + writeOffset + " Len=" + writeLen + " Handle=" + ByteArrays.toHex(writeHandle) + ")");
        // WRITE and DATA payloads are file content, so their dump is suppressed unless includeData
        // is set.
        if (!includeData) {
          includeDetail = false;
        }
        break;
      case 7:
        pkt.skipByte();
        pkt.readInt();
        results.append(" (Path=" + pkt.readString("UTF8") + ")");
        break;
      case 17:
        pkt.skipByte();
        pkt.readInt();
        results.append(" (Path=" + pkt.readString("UTF8") + ")");
        break;
      case 102:
        pkt.skipByte();
        pkt.readInt();
        rval = pkt.readBytes();
        results.append(" (Handle=" + ByteArrays.toHex(rval) + ")");
        break;
      case 103:
        pkt.skipByte();
        pkt.readInt();
        int dataLen = pkt.readInt();
        results.append(" (Len=" + dataLen + ")");
        if (!includeData) {
          includeDetail = false;
        }
        break;
    }
    if (includeDetail) {
      LineBuffer dump = new LineBuffer();
      dump.setSeparator("\r\n");
      dump.appendDump(message.slice(offset, message.length() - offset));
      results.append(dump.getText());
    }
    return results.toString();
  }

  /**
   * Log level 2 writes the summary line, level 3 and above adds the hex dump, and file data in the
   * dump also needs isLogSftpFileData.
   */
  public void logPacket(ByteInput message, boolean isWriting) {
    if (this.getLogLevel() > 1) {
      this.logAt(this.getLogLevel(), formatPacket(message, isWriting, this.getLogLevel() > 2, this.isLogSftpFileData()), "Info");
    }
  }

  private void setRemoteDirectory(String path) {
    this.remoteDirectory = path;
  }

  /**
   * Counts downloads (3), resumed uploads (4) and listings (8) as running work; disconnectSession
   * uses it to choose between closing at once and asking the action to stop.
   */
  private boolean isBusy() {
    boolean processing;
    synchronized (this.lock) {
      processing = this.currentAction == 3 || this.currentAction == 4 || this.currentAction == 8;
    }
    return processing;
  }

  @Override
  void disconnectSession() {
    if (!this.isSessionActive()) {
      return;
    }
    // Busy state is sampled before the flag is raised, so an idle client is closed directly below.
    boolean disConnect = !this.isBusy();
    synchronized (this.lock) {
      if (this.abortRequested) {
        return;
      }
      this.abortRequested = true;
      CollectionUtil.notifyWaiters(this.lock);
    }
    // On the event thread this returns without waiting and leaves the running action to see the
    // flag on its next check.
    if (disConnect) {
      super.disconnectSession();
      this.disconnectNow(false, false);
    } else if (CollectionUtil.currentThread() != this.getEventThread()) {
      // wait until the running transfer notices the abort request
      int terminatingAction = this.currentAction;
      while (this.currentAction == terminatingAction) {
        this.waitForEvent();
      }
    }
  }

  /**
   * Creates the SftpChannel once; later calls return while channel is set. It searches channel ids
   * upward from nextChannelId, wrapping at getMaxChannelCount, and gives up with 1020 after a full
   * circle: with nextChannelId 3, a maximum of 4 and ids 3 and 0 taken, it tries 3, then 0, and
   * takes 1.
   */
  private void openChannel() {
    synchronized (this) {
      if (this.channel != null) {
        return;
      }
      int channelId = this.nextChannelId;
      while (CollectionUtil.get(this.channels, "" + channelId) != null) {
        channelId = (channelId + 1) % this.getMaxChannelCount();
        if (channelId != this.nextChannelId) {
          continue;
        }
        throw new BaseException(1020, "No channels available.");
      }
      this.nextChannelId = channelId;
      this.logInfo("Attempting to open \"session\" channel [" + channelId + "].");
      this.channel = new SftpChannel(this, "session", "" + channelId);
      this.channel.setLocalParams(channelId, this.getMaxWindowSize(), this.getMaxPacketSize());
      CollectionUtil.put(this.channels, "" + channelId, this.channel);
      // The channel receives the current settings here; later changes reach it only where a setter
      // forwards them, as flushPending does for the text flag.
      this.channel.setTextMode(this.partialTransfer);
      this.channel.setFilePermissions(this.transferMode);
      this.channel.setPreserveTimes(this.allowBackslashInName);
      this.channel.setBufferSize(this.maxFileData);
      this.channel.setClientIdBytes(this.localEol);
      this.channel.setMaxProtocolVersion(this.requestedVersion);
      this.channel.setCacheLifetimeMs(this.channelTimeout);
      this.channel.setExecCommand(this.sftpServerExec);
      this.channel.attach(this);
    }
  }

  /**
   * Runs one numbered action to completion on the caller's thread. Only one action runs at a time;
   * actions other than 1, 2, 11 and 26 need a live session and, when reconnectOnError is set,
   * reconnect first. Errors are reported through onServerStatus, saved in lastException and
   * rethrown at the end, after clearTransfers2 has run and currentAction is restored.
   */
  private void performAction(int newAction) {
    // Captured before locking and restored in the finally block, so the nested reconnect started
    // below puts currentAction back to 0 before this call claims it.
    int oldAction = this.currentAction;
    synchronized (this.lock) {
      // Action 0 is the abort request: it goes straight to disconnectSession and never marks an
      // action as running.
      if (newAction == 0) {
        this.disconnectSession();
        return;
      }
      if (this.currentAction != 0) {
        throw new BaseException(143, "Busy performing current action.");
      }
      switch (newAction) {
        case 1:
        case 2:
        case 11:
        case 26:
          break;
        default:
          if (!this.isSessionActive()) {
            // startAction(1) re-enters performAction on the same thread; the monitor is reentrant
            // and currentAction is still 0, so the nested connect runs in full before this action
            // continues.
            if (this.reconnectOnError) {
              this.startAction(1);
              break;
            }
            throw new BaseException(32000, "Connection disconnected.");
          }
          break;
      }
      this.currentAction = newAction;
      this.abortRequested = false;
    }
    this.resetStatus();
    this.lastException = null;
    try {
      ByteInput responseData = null;
      ByteInput ackData = null;
      ByteInput request = null;
      switch (newAction) {
        case 1: {
          super.resetConnection();
          this.resetStatus();
          this.channel = null;
          // Uses the superclass openChannel(String), not the private channel-mode openChannel().
          this.sessionChannel = this.openChannel("session");
          try {
            // A configured SftpServerExec command replaces the sftp subsystem request; if either
            // request fails, an interactive shell is requested on the same channel as a fallback.
            if (!ByteArrays.isEmpty(this.sftpServerExec)) {
              this.requestChannelService(this.sessionChannel, "exec", this.sftpServerExec);
            } else {
              this.requestChannelService(this.sessionChannel, "subsystem", "sftp");
            }
          } catch (BaseException ex) {
            this.logInfo("Request for sftp subsystem failed; attempting fallback.");
            this.requestChannelService(this.sessionChannel, "shell", (String) null);
          }
          // INIT carries the requested version in the place other packets carry a request id, so
          // handleDhMessage assigns it no id.
          request = SftpHelper.createPacket((byte) 1);
          request.writeInt(this.requestedVersion);
          responseData = this.sendPacket(request, (byte) 2, 0, "FXP initialization");
          int serverVersion = responseData.readInt();
          // Requesting 3 from a server offering 6 gives 3; a server offering 2 gives 2.
          this.negotiatedVersion = Math.min(this.requestedVersion, serverVersion);
          // The negotiated version exceeds 3, and extension pairs are read, only when
          // ProtocolVersion was raised above its default of 3.
          if (this.negotiatedVersion > 3) {
            // scan the version extensions for the server's "newline" setting
            while (responseData.position() < responseData.length()) {
              String name = responseData.readText();
              String value = responseData.readText();
              if (name.equals("newline")) {
                this.serverEol = ByteArrays.textToBytes(value);
                break;
              }
            }
          }
          this.logInfo("Negotiated SFTP protocol draft version: " + this.negotiatedVersion);
          // The stored directory is resolved now that a session exists; an empty one is sent as
          // is, since appendSlash leaves empty strings alone.
          if (this.resolveRemotePath) {
            try {
              this.remoteDirectory = this.canonicalizePath(this.appendSlash(this.remoteDirectory));
            } catch (BaseException beex) {
              String errMessage = "Could not resolve initial remote path \"" + this.remoteDirectory + "\": " + beex.getMessage();
              // The resolution error's code is kept and the unresolved path added to its message.
              throw new BaseException(beex.getCode(), errMessage);
            }
          }
          return;
        }
        case 3:
          if (this.asyncTransfer) {
            this.downloadAsync();
            return;
          }
          this.downloadSync();
          return;
        case 4:
        case 5:
          if (this.asyncTransfer) {
            this.uploadAsync();
            return;
          }
          this.uploadSync();
          return;
        case 6: {
          String newPath = "";
          // A path starting with the normalized root is absolute and used as given; any other is
          // joined to remoteDirectory.
          if (this.pendingPath.startsWith(SftpHelper.normalizePath(this.allowBackslashInName, SftpClient.rootPath))) {
            newPath = this.pendingPath;
          } else {
            newPath = SftpHelper.combinePath(this.allowBackslashInName, this.remoteDirectory, this.pendingPath);
          }
          request = SftpHelper.createPacket((byte) 13);
          request.writeString(newPath, this.getEncoding());
          responseData = this.sendPacket(request, (byte) 101, 0, "File delete");
          return;
        }
        case 7: {
          String newPath = this.pendingPath;
          if (!this.pendingPath.startsWith(SftpHelper.normalizePath(this.allowBackslashInName, SftpClient.rootPath))) {
            newPath = SftpHelper.combinePath(this.allowBackslashInName, this.remoteDirectory, newPath);
          }
          // Version 1 has no rename; versions 5 and above get a flags word after the new path,
          // sent as 0.
          if (this.negotiatedVersion == 1) {
            String errMessage = "Server does not support renaming (version " + this.negotiatedVersion + ").";
            throw new BaseException(1104, errMessage);
          }
          // The file being renamed is RemoteFile joined to the remote directory.
          String oldPath = SftpHelper.combinePath(this.allowBackslashInName, this.remoteDirectory, this.remoteFile);
          request = SftpHelper.createPacket((byte) 18);
          request.writeString(oldPath, this.getEncoding());
          request.writeString(newPath, this.getEncoding());
          if (this.negotiatedVersion >= 5) {
            request.writeInt(0);
          }
          responseData = this.sendPacket(request, (byte) 101, 0, "File rename");
          return;
        }
        case 8:
          this.readDirectory();
          return;
        case 9: {
          String path = null;
          // Walks the path one component at a time and creates each level fileExists does not
          // find: with pendingPath "a/b" it checks and if needed creates the join of "a" and then
          // of "a/b". An absolute path starts the walk from "/".
          if (this.pendingPath.startsWith(AlgorithmNames.PATH_SEPARATOR)) {
            path = "/";
          } else {
            path = this.remoteDirectory;
          }
          String[] subNames = ByteArrays.splitPath(this.pendingPath, AlgorithmNames.PATH_SEPARATOR);
          for (int j = 0; j < subNames.length; ++j) {
            path = SftpHelper.combinePath(this.allowBackslashInName, path, subNames[j]);
            if (!this.fileExists(path)) {
              request = SftpHelper.createPacket((byte) 14);
              request.writeString(path, this.getEncoding());
              // The attribute block is empty (flags 0); versions 4 and above also get the type
              // byte written by writeTypeByte.
              request.writeInt(0);
              if (this.negotiatedVersion >= 4) {
                request.writeTypeByte(2);
              }
              responseData = this.sendPacket(request, (byte) 101, 0, "Make directory");
            }
          }
          return;
        }
        case 10: {
          String newPath = "";
          if (this.pendingPath.startsWith(AlgorithmNames.PATH_SEPARATOR)) {
            newPath = this.pendingPath;
          } else {
            newPath = SftpHelper.combinePath(this.allowBackslashInName, this.remoteDirectory, this.pendingPath);
          }
          request = SftpHelper.createPacket((byte) 15);
          request.writeString(newPath, this.getEncoding());
          responseData = this.sendPacket(request, (byte) 101, 0, "Remove directory");
          return;
        }
        case 11: {
          String pendingFile = this.pendingPath;
          // An empty argument means "." and so keeps the current directory.
          if (pendingFile == null || pendingFile.length() == 0) {
            pendingFile = ".";
          }
          // Relative names are joined to the current directory; with a session and
          // resolveRemotePath the result gets a trailing slash and is replaced by the server's
          // canonical form. Without a session the joined path is stored as is and the next connect
          // resolves it.
          if (this.remoteDirectory != null && this.remoteDirectory.length() > 0 && !pendingFile.equals(".")) {
            pendingFile = SftpHelper.combinePath(this.allowBackslashInName, this.remoteDirectory, pendingFile);
          }
          if (this.isSessionActive() && this.resolveRemotePath) {
            pendingFile = this.canonicalizePath(this.appendSlash(pendingFile));
          }
          this.remoteDirectory = pendingFile;
          // A new directory invalidates the previous listing.
          this.listEntries.clear();
          return;
        }
        case 12: {
          if (this.fileAttrs == null) {
            throw new BaseException(1100, "FileAttributes must be set to a valid value before attempting to update remote file properties.");
          }
          TransferState transfer = null;
          try {
            // Keeps the channel's path and file name in step with this client before the update.
            if (this.channel != null) {
              this.channel.setRemotePath(this.remoteDirectory); this.channel.setRemoteFileName(this.remoteFile);
            }
            // From version 4 the attributes are set on an open handle with FSETSTAT; older
            // versions set them by path with SETSTAT.
            if (this.negotiatedVersion >= 4) {
              transfer = this.openRemoteFile(this.remoteFile, this.startOffset);
            }
            if (transfer != null) {
              request = SftpHelper.createPacket((byte) 10);
              request.writeBlock(transfer.getHandle());
            } else {
              String path = SftpHelper.combinePath(this.allowBackslashInName, this.remoteDirectory, this.remoteFile);
              request = SftpHelper.createPacket((byte) 9);
              request.writeString(path, this.getEncoding());
            }
            this.fileAttrs.write(request, this.negotiatedVersion);
            responseData = this.sendPacket(request, (byte) 101, 0, "Set file properties");
          } finally {
            // The handle is closed only if it was opened and the session is still up.
            if (this.negotiatedVersion >= 4 && this.isSessionActive() && transfer != null) {
              this.releaseHandle(transfer.getHandle());
            }
          }
          break;
        }
        // Action 13 does nothing in the switch; its break leads to the attribute refresh below,
        // which is how getFileAttrs fills the cache.
        case 13:
          break;
        case 14: {
          String path = "";
          if (this.pendingPath.startsWith(SftpHelper.normalizePath(this.allowBackslashInName, SftpClient.rootPath))) {
            path = this.pendingPath;
          } else {
            path = SftpHelper.combinePath(this.allowBackslashInName, this.remoteDirectory, this.pendingPath);
          }
          TransferState transfer = null;
          try {
            // Only the open matters: its success or error is the result, and the handle is closed
            // again at once.
            transfer = this.openRemoteFile(path, 0L);
          } finally {
            if (transfer != null) {
              this.releaseHandle(transfer.getHandle());
            }
          }
          return;
        }
        case 15:
          this.verifyFileHash();
          return;
        case 16:
          this.getSpaceInfo();
          return;
        case 26:
          super.disconnect();
          return;
        default:
          return;
      }
      // actions 12 and 13 refresh the cached file attributes
      this.fileAttrs = this.getFileProperties(this.remoteFile, this.getSymLinkAttrs);
    } catch (BaseException ex2) {
      // The error is reported to the listener before being stored for the rethrow in finally.
      this.onServerStatus(ex2.getCode(), ex2.getMessage());
      this.lastException = ex2;
    } finally {
      this.clearTransfers2();
      synchronized (this.lock) {
        // currentAction still holds this action here. A connect keeps pendingPath, so when it runs
        // as the reconnect inside another action, the path that action set before starting
        // survives.
        if (this.currentAction != 1) {
          this.pendingPath = "";
        }
        this.currentAction = oldAction;
        // The throw leaves finally early, so processEvents and the channel step below run only for
        // actions that did not fail, unless lastFailed is set.
        if (this.lastException != null && !this.lastFailed) {
          throw this.lastException;
        }
        this.processEvents();
      }
      if (this.channel != null) {
        this.channel.processRequests();
      }
    }
  }

  /**
   * Fetches a file's attributes: relative names are joined to remoteDirectory, then a true flag
   * sends SSH_FXP_LSTAT, which describes a link itself, and false sends SSH_FXP_STAT. An error
   * status throws from readResponse.
   */
  private ArchiveEntry getFileProperties(String filePath, boolean followLinks) {
    if (!filePath.startsWith(SftpHelper.normalizePath(this.allowBackslashInName, SftpClient.rootPath))) {
      filePath = SftpHelper.combinePath(this.allowBackslashInName, this.remoteDirectory, filePath);
    }
    ByteInput request = SftpHelper.createPacket((followLinks ? ((byte) 7) : ((byte) 17)));
    request.writeString(filePath, this.getEncoding());
    // From version 4 the request carries a word selecting which attributes to return.
    if (this.negotiatedVersion >= 4) {
      request.writeInt(65535);
    }
    ByteInput responseData = this.sendPacket(request, (byte) 105, 0, "Get file properties");
    ArchiveEntry entry = new ArchiveEntry(responseData, this.negotiatedVersion);
    return entry;
  }

  /**
   * Compares RemoteFile with LocalFile through the check-file-handle extension: the server hashes
   * the open file with an algorithm it picks from the list and names in its reply, the local file
   * is hashed with that algorithm, and the two are compared byte for byte. A mismatch throws 1109,
   * and the remote handle is closed in every case.
   */
  private void verifyFileHash() {
    TransferState transfer = null;
    try {
      transfer = this.openRemoteFile(this.remoteFile, this.startOffset);
      ByteInput request = SftpHelper.createPacket((byte) -56);
      request.writeText("check-file-handle");
      request.writeBlock(transfer.getHandle());
      String supportedHashAlgs = "sha256,sha224,sha384,sha512,sha1";
      // md5 is offered only outside FIPS mode.
      if (!this.fipsMode) {
        supportedHashAlgs = supportedHashAlgs + ",md5";
      }
      request.writeText(supportedHashAlgs);
      request.writeLong(0L);
      request.writeLong(0L);
      request.writeInt(0);
      ByteInput responseData = this.sendPacket(request, (byte) -55, 0, "Check file hash");
      String hashAlg = responseData.readText();
      // Everything after the algorithm name in the reply is taken as the hash.
      byte[] serverFileHash = responseData.readRaw(responseData.remaining());
      HashDigest localDigest = new HashDigest();
      try {
        // Errors while hashing the local file are swallowed and leave the digest empty, so the
        // comparison fails unless the server's hash is empty too.
        long localLength = new File(this.localFile).length();
        byte[] localFileHash = SftpHelper.computeFileHash(this.localFile, 0L, localLength, hashAlg);
        localDigest.append(localFileHash);
      } catch (Exception ex) {
      }
      boolean valid = false;
      if (localDigest.length() == serverFileHash.length) {
        valid = true;
        for (int k = 0; k < serverFileHash.length; ++k) {
          if (localDigest.byteAt(k) != serverFileHash[k]) {
            valid = false;
            break;
          }
        }
      }
      if (valid) {
        return;
      }
      throw new BaseException(1109, "Hashes do not match. The remote file is different from the localfile.");
    } finally {
      if (transfer != null) {
        this.releaseHandle(transfer.getHandle());
      }
    }
  }

  private void getSpaceInfo() {
    ByteInput request = SftpHelper.createPacket((byte) -56);
    request.writeText("statvfs@openssh.com");
    request.writeText(this.remoteDirectory);
    ByteInput responseData = new ByteInput();
    try {
      responseData = this.sendPacket(request, (byte) -55, 0, "Statvfs");
      long bsize = 0L;
      long files = 0L;
      long ffree = 0L;
      // Of the eleven 64-bit reply fields the first (block size), third (block count) and fourth
      // (free blocks) are used: block size 4096 with 1000 blocks of which 250 are free gives a
      // total of 4096000 and free space of 1024000.
      bsize = responseData.readLong();
      responseData.readLong();
      long blocks = responseData.readLong();
      long bfree = responseData.readLong();
      responseData.readLong();
      responseData.readLong();
      responseData.readLong();
      responseData.readLong();
      responseData.readLong();
      responseData.readLong();
      responseData.readLong();
      this.freeSpace = bfree * bsize;
      this.totalSpace = blocks * bsize;
      return;
    } catch (Exception ex) {
      this.totalSpace = 0L;
      this.freeSpace = 0L;
      this.onServerStatus(ex.hashCode(), BaseException.describe(ex));
      request = SftpHelper.createPacket((byte) -56);
      request.writeText("space-available");
      request.writeText(this.remoteDirectory);
      responseData = new ByteInput();
      try {
        responseData = this.sendPacket(request, (byte) -55, 0, "Query avaliable space");
      } catch (Exception spaceError) {
        this.totalSpace = 0L;
        this.freeSpace = 0L;
        this.onServerStatus(spaceError.hashCode(), BaseException.describe(spaceError));
        return;
      }
      try {
        long ffreeOs = 0L;
        long ffree = 0L;
        long blocks = 0L;
        long ffreeNs = 0L;
        // Four 64-bit fields and one 32-bit field are read; free space takes the second field when
        // positive and otherwise the fourth, total space the first when positive and otherwise the
        // third. A reply too short to parse leaves both 0.
        long bsizeOs = responseData.readLong();
        ffreeOs = responseData.readLong();
        blocks = responseData.readLong();
        ffree = responseData.readLong();
        responseData.readInt();
        this.freeSpace = ffreeOs > 0L ? ffreeOs : ffree;
        this.totalSpace = bsizeOs > 0L ? bsizeOs : blocks;
      } catch (Exception exxx) {
        this.totalSpace = 0L;
        this.freeSpace = 0L;
      }
    }
  }

  /**
   * Sends one request and returns its reply. handleDhMessage stamps the next request id, so
   * requestId read right afterwards is the id the reply must carry. statusCode is cleared first so
   * the caller sees only this reply's status; successStatus names one non-zero status to accept
   * instead of failing, and -1 turns off the type and status checks.
   */
  private ByteInput sendPacket(ByteInput request, byte responseType, int successStatus, String errTag) {
    try {
      synchronized (this.lock) {
        this.packetWaiting = true;
        this.statusCode = 0;
      }
      this.handleDhMessage(request);
      return this.readResponse(responseType, successStatus, this.requestId, errTag);
    } finally {
      synchronized (this.lock) {
        this.packetWaiting = false;
        CollectionUtil.notifyWaiters(this.lock);
      }
    }
  }

  /**
   * Sends caller-supplied packet bytes, type byte first, behind a 4-byte placeholder for the
   * length, with no checks on the reply, and returns the reply encoded as a string.
   * handleDhMessage fills the length and, unless the type is INIT, overwrites the four bytes after
   * the type with a fresh request id.
   */
  private String sendRawPacket(String messageString) {
    byte[] messageBytes = toBytes(messageString);
    ByteInput request = new ByteInput();
    request.writeInt(0);
    request.writeRaw(messageBytes);
    ByteInput responseData = this.sendPacket(request, (byte) 0, -1, "");
    return this.encodeString(responseData.toByteArray());
  }

  @Override
  protected boolean isKexComplete() {
    return super.isKexComplete() && !this.rekeyInProgress;
  }

  /**
   * Writes one SFTP packet to the session channel. It waits for any other write to finish and for
   * key exchange to be complete, then claims writeInProgress so only one packet is on its way at a
   * time; the flag is cleared and waiters woken even when the send fails, and every packet is
   * logged.
   */
  private void handleDhMessage(ByteInput message) {
    synchronized (this.lock) {
      while (this.writeInProgress) {
        this.waitForEvent();
      }
      if (!this.writeInProgress) {
        while (!this.isKexComplete()) {
          this.waitForEvent();
        }
      }
      this.writeInProgress = true;
    }
    try {
      // fill in the packet length and, except for INIT, a fresh request id
      message.setInt(0, message.length() - 4);
      if (message.getByte(4) != 1) {
        // Pre-increment: after a reset the first request carries id 1, the next 2, and sendPacket
        // reads the new value back as the expected reply id.
        message.setInt(5, ++this.requestId);
      }
      this.sessionChannel.send(message.buffer(), 0, message.length());
    } finally {
      this.logPacket(message, true);
      synchronized (this.lock) {
        this.writeInProgress = false;
        CollectionUtil.notifyWaiters(this.lock);
      }
    }
  }

  /**
   * Events are read on the caller's thread: a queued response is an event already, and once every
   * request sent is answered the server has nothing more to send, so then only what has come is handed on.
   */
  @Override
  public void waitForEvent() {
    if (this.responseQueue.size() == 0 && this.requestId != this.responseId) {
      super.waitForEvent();
    } else {
      this.processEvents();
    }
  }

  /**
   * Takes the next reply from responseQueue and checks it: the request id must equal expectedId
   * (VERSION carries none), a STATUS reply passes only with code 0 or allowedStatus, and any other
   * type must equal expectedType; allowedStatus -1 skips both checks. Failures throw 1103 for a
   * rejected status and 1105 for a wrong id or type, and the reply is logged either way.
   */
  protected ByteInput readResponse(int expectedType, int allowedStatus, int expectedId, String errTag) {
    int responseType = -1;
    ByteInput response = null;
    synchronized (this.lock) {
      this.packetWaiting = true;
      try {
        // Waits under the lock; a session that closes while waiting ends the wait with 1001.
        while (this.responseQueue.size() == 0) {
          this.waitForEvent();
          if (!this.isSessionActive()) {
            throw new BaseException(1001, "Encountered error while waiting for packet: server disconnected.");
          }
        }
      } finally {
        this.packetWaiting = false;
        CollectionUtil.notifyWaiters(this.lock);
      }
    }
    response = (ByteInput) this.responseQueue.elementAt(0);
    this.responseQueue.removeElementAt(0);
    responseType = getMessageType(response);
    try {
      if (responseType != 2) {
        this.responseId = response.readInt();
        if (this.responseId != expectedId) {
          String errMessage = errTag + " failed: received invalid response from server (expected response id " + expectedId + "; received " + this.responseId + ").";
          throw new BaseException(1105, errMessage);
        }
      }
      if (allowedStatus != -1) {
        // A STATUS reply with code 0 or the allowed code is returned whatever type was expected,
        // so callers check getMessageType themselves.
        if (responseType == 101) {
          this.statusCode = response.readInt();
          // statusCode keeps an accepted non-zero code for the caller, such as 1 from a READ that
          // passed allowedStatus 1. A rejected code builds a message like "File delete failed [3]:
          // x." from the packet's text in versions above 2, or from statusMessage in older ones.
          if (this.statusCode != 0 && this.statusCode != allowedStatus) {
            String statusDetail;
            if (this.negotiatedVersion > 2) {
              statusDetail = response.readString(this.getEncoding());
            } else {
              statusDetail = SftpHelper.statusMessage(this.statusCode);
            }
            String errMessage = errTag + " failed [" + this.statusCode + "]";
            if (statusDetail != null && statusDetail.length() > 0) {
              errMessage = errMessage + ": " + statusDetail;
            }
            if (!errMessage.endsWith(".")) {
              errMessage = errMessage + ".";
            }
            throw new BaseException(1103, errMessage);
          }
        } else if (responseType != expectedType) {
          String errMessage = errTag + " failed: received invalid response from server (expected response type " + expectedType + "; received " + responseType + ").";
          throw new BaseException(1105, errMessage);
        }
      }
      // Before returning, waits until the session channel's send window is positive again, so the
      // caller's next request has room.
      while (this.sessionChannel.getWindowSize() <= 0L) {
        this.waitForEvent();
      }
    } finally {
      this.logPacket(response, false);
    }
    return response;
  }

  /**
   * Closes a remote handle; nothing is sent when the session is down or the handle is emptyBytes,
   * and an error status throws.
   */
  private void closeHandle(byte[] handle) {
    if (!this.isSessionActive()) {
      return;
    }
    if (!HashDigest.sameBytes(handle, SftpClient.emptyBytes)) {
      ByteInput request = SftpHelper.createPacket((byte) 4);
      request.writeBlock(handle);
      ByteInput ackData = this.sendPacket(request, (byte) 101, 0, "Close file handle");
    }
  }

  /**
   * Closes every transfer's local stream and, while the session is up, its remote handle; it runs
   * in the transfer loops' finally blocks, and an error closing a handle propagates out of the
   * loop.
   */
  private void cleanupTransfers(Vector transferQueue) {
    for (int j = 0; j < transferQueue.size(); ++j) {
      TransferState transfer = (TransferState) transferQueue.get(j);
      if (!transfer.isClosed()) {
        transfer.close();
      }
      if (transfer.getHandle() != null && transfer.getHandle().length > 0 && this.isSessionActive()) {
        this.releaseHandle(transfer.getHandle());
      }
    }
  }

  /**
   * Opens a remote directory and keeps its handle in dirHandle for the READDIR loop;
   * closeDirectory must follow.
   */
  public void openDirectory(String directoryPath) {
    if (this.usingChannel) {
      this.channel.openDirectory(directoryPath);
      return;
    }
    ByteInput request = SftpHelper.createPacket((byte) 11);
    request.writeString(directoryPath, this.getEncoding());
    ByteInput responseData = this.sendPacket(request, (byte) 102, 0, "Open remote directory");
    this.dirHandle = responseData.readBytes();
  }

  public void closeDirectory() {
    if (this.usingChannel) {
      this.channel.closeHandle();
      return;
    }
    this.closeHandle(this.dirHandle);
    this.dirHandle = SftpClient.emptyBytes;
  }

  /**
   * Lists remoteDirectory into listEntries. It opens the directory, fires a start event, then
   * repeats READDIR until the server answers with a STATUS instead of NAME; each returned entry is
   * filtered and passed to addEntry. The handle is closed even on error, and the completion event
   * fires only on success.
   */
  private void readDirectory() {
    this.listEntries.clear();
    if (this.remoteDirectory == null || this.remoteDirectory.length() == 0) {
      throw new BaseException(1106, "You must set RemotePath before attempting to list the directory.");
    }
    this.openDirectory(this.remoteDirectory);
    boolean gotEntries = false;
    try {
      this.onFileDone(1, "", this.remoteDirectory);
      do {
        this.checkInterrupt();
        ByteInput request = SftpHelper.createPacket((byte) 12);
        request.writeBlock(this.dirHandle);
        // Status 1 is accepted so the end-of-listing reply comes back as a STATUS packet rather
        // than as an error.
        ByteInput responseData = this.sendPacket(request, (byte) 104, 1, "Read remote directory");
        if (getMessageType(responseData) == 104) {
          int count = 0;
          count = responseData.readInt();
          for (int k = 0; k < count; ++k) {
            String fileName = responseData.readString(this.getEncoding());
            String fileDisplayName = fileName;
            // Versions 3 and below send a long display name after each file name; later versions
            // send only the name, which then serves as both.
            if (this.negotiatedVersion <= 3) {
              fileDisplayName = responseData.readString(this.getEncoding());
            }
            ArchiveEntry attrs = new ArchiveEntry(responseData, this.negotiatedVersion);
            // Set for the duration of this entry so the Attr* settings can be queried from the
            // dir-list callback fired in addEntry.
            this.currentAttrs = attrs;
            DirectoryEntry dirEntry = new DirectoryEntry(fileDisplayName, fileName, attrs.directory, attrs.symlink, attrs.crc, SftpHelper.formatDisplayTime(attrs.ctime, this.fileTimeFormat, "MM/dd/yyyy HH:mm:ss"));
            // With no include mask (RemoteFile) and no exclude mask every entry is kept.
            boolean fileMatched = ByteArrays.isEmpty(this.remoteFile) && ByteArrays.isEmpty(this.excludeFileMask);
            if (!fileMatched) {
              // With a delimiter both masks may hold several patterns: RemoteFile "*.txt;*.log"
              // with delimiter ";" keeps "a.log", and an exclude mask "a*" then drops it again.
              // Without a delimiter each mask is a single pattern.
              if (!ByteArrays.isEmpty(this.fileMaskDelimiter)) {
                if (!ByteArrays.isEmpty(this.remoteFile)) {
                  String[] masks = ByteArrays.splitMasks(this.remoteFile, this.fileMaskDelimiter, true);
                  for (int j = 0; j < masks.length; ++j) {
                    if (!fileMatched) {
                      fileMatched = WildcardMatcher.matches(fileName, masks[j], this.ignoreCase);
                    }
                  }
                } else {
                  fileMatched = true;
                }
                if (!ByteArrays.isEmpty(this.excludeFileMask)) {
                  String[] masks = ByteArrays.splitMasks(this.excludeFileMask, this.fileMaskDelimiter, true);
                  boolean isExcluded = false;
                  for (int j = 0; j < masks.length; ++j) {
                    if (!isExcluded) {
                      isExcluded = WildcardMatcher.matches(fileName, masks[j], this.ignoreCase);
                    }
                  }
                  if (isExcluded) {
                    fileMatched = false;
                  }
                }
              } else {
                if (!ByteArrays.isEmpty(this.remoteFile)) {
                  fileMatched = WildcardMatcher.matches(fileName, this.remoteFile, this.ignoreCase);
                } else {
                  fileMatched = true;
                }
                if (!ByteArrays.isEmpty(this.excludeFileMask)) {
                  if (WildcardMatcher.matches(fileName, this.excludeFileMask, this.ignoreCase)) {
                    fileMatched = false;
                  }
                }
              }
            }
            if (fileMatched) {
              this.addEntry(dirEntry);
            }
            this.currentAttrs = null;
          }
        } else if (getMessageType(responseData) == 101) {
          gotEntries = true;
        }
      } while (!gotEntries);
    } finally {
      this.closeDirectory();
    }
    this.onFileComplete(1, "", this.remoteDirectory);
  }

  /**
   * Opens a remote file for the current action and returns its TransferState holding the server's
   * handle. Downloads, and uploads of a file that already exists, first read its attributes to
   * fill size and times; the start position is the entry's crc value for such an upload and
   * startOffset otherwise. An empty name throws 1107.
   */
  private TransferState openRemoteFile(String fileName, long startOffset) {
    if (fileName.length() == 0) {
      throw new BaseException(1107, "You must set RemoteFile before attempting a download or upload.");
    }
    ArchiveEntry fileEntry = null;
    // && binds tighter than ||: a download (3) always reads attributes, an upload (5) only after
    // fileExists finds the file.
    if (this.currentAction == 3 || this.currentAction == 5 && this.fileExists(fileName)) {
      fileEntry = this.getFileProperties(fileName, false);
    }
    // createOpenRequest builds the OPEN packet from the action, offset, version and modes, so the
    // open flags follow currentAction.
    ByteInput request = SftpHelper.createOpenRequest(this.remoteDirectory, fileName, this.currentAction, startOffset, this.negotiatedVersion, this.transferMode, this.partialTransfer, this.allowBackslashInName, SftpClient.rootPath, this.getEncoding());
    ByteInput responseData = this.sendPacket(request, (byte) 102, 0, "Open remote file");
    TransferState transfer = new TransferState(fileName, responseData.readBytes());
    if (this.currentAction == 5 && fileEntry != null) {
      transfer.setPosition(fileEntry.crc);
    } else {
      transfer.setPosition(startOffset);
    }
    transfer.limit = this.transferLimit;
    if (fileEntry != null) {
      // The entry's crc value is used as the file size, and its ctime, mtime and atime fields go
      // to modify, access and create time in that order.
      transfer.setFileSize(fileEntry.crc);
      transfer.setModifyTime(fileEntry.ctime);
      transfer.setAccessTime(fileEntry.mtime);
      transfer.setCreateTime(fileEntry.atime);
    }
    return transfer;
  }

  public void releaseHandle(byte[] handle) throws BaseException {
    if (this.usingChannel) {
      this.channel.closeHandleBytes(handle);
      return;
    }
    this.closeHandle(handle);
  }

  /**
   * Starts queued transfers for the synchronous loops: while at least one full pair is queued and
   * fewer than simultaneousLimit transfers are open, it pops the remote and local paths and opens
   * both ends. A pair that fails is reported with onFileError and dropped; only a lost session
   * ends the loop with an exception.
   */
  private void processQueue(Vector transfers) throws BaseException {
    synchronized (this.lock) {
      while (this.transferQueue.size() >= 2 && transfers.size() < this.simultaneousLimit) {
        if (!this.isSessionActive()) {
          throw new BaseException(32000, "Connection closed unexpectedly.");
        }
        String remotePath = (String) this.transferQueue.get(0);
        String localPath = (String) this.transferQueue.get(1);
        this.transferQueue.removeElementAt(0);
        this.transferQueue.removeElementAt(0);
        try {
          TransferState transferItem = null;
          // The running action sets the direction: 3 downloads and any other action uploads.
          if (this.currentAction == 3) {
            transferItem = this.openRemoteFile(remotePath, 0L);
            transferItem.openOutput(localPath, this.partialTransfer);
            this.onFileDone(1, transferItem.getLocalPath(), transferItem.getRemotePath());
          } else {
            long[] streamSize = {0L};
            InputStream tempStream = null;
            try {
              // The local file is opened before the remote one and closed again if the remote open
              // fails.
              tempStream = TransferState.openInput(localPath, streamSize, 0L);
              transferItem = this.openRemoteFile(remotePath, 0L);
              transferItem.setInput(localPath, tempStream, true);
              transferItem.setFileSize(streamSize[0]);
              this.onFileDone(0, transferItem.getLocalPath(), transferItem.getRemotePath());
            } catch (BaseException bex) {
              if (tempStream != null) {
                try {
                  tempStream.close();
                } catch (IOException ex) {
                }
              }
              throw bex;
            }
          }
          if (transferItem != null) {
            transfers.add(transferItem);
          }
        } catch (BaseException bex) {
          this.onFileError(bex.getCode(), bex.getMessage(), localPath, remotePath);
        }
      }
    }
  }

  /**
   * Resolves a symbolic link with READLINK and returns the first name in the reply; it needs
   * version 3 or above, and status 5, which readResponse is told to accept, is turned into error
   * 1106 here.
   */
  private String readLink(String linkPath) {
    if (this.negotiatedVersion < 3) {
      throw new BaseException(1103, "Not supported for SFTP version " + this.negotiatedVersion);
    }
    ByteInput request = SftpHelper.createPacket((byte) 19);
    request.writeString(linkPath, this.getEncoding());
    ByteInput responseData = this.sendPacket(request, (byte) 104, 5, "Read link.");
    if (this.statusCode == 5) {
      String errMessage = "Cannot resolve symbol link \"" + linkPath + "\": link target does not exist.";
      throw new BaseException(1106, errMessage);
    }
    int count = responseData.readInt();
    return responseData.readString(this.getEncoding());
  }

  /**
   * Pipelined download: each file is a TransferState whose step walks 0 (send STAT), 2 (await
   * attributes), 3 (send OPEN), 4 (await handle), 5 (keep READs outstanding and write each DATA
   * reply), 6 (send CLOSE), 7 (await close) and 10 (done); step 1 marks a transfer closed locally.
   * Each pass sends at most one request per transfer and handles at most one reply, always for the
   * oldest outstanding request across all transfers.
   */
  private void downloadAsync() {
    TransferState transferItem = null;
    Vector transfers = new Vector();
    boolean lastFile = false;
    synchronized (this.lock) {
      // With an empty queue the single file described by RemoteFile, LocalFile or localOutput, and
      // startOffset is set up here; its remote side is opened later by the step machine.
      if (this.transferQueue.size() <= 0) {
        lastFile = true;
        transferItem = new TransferState(this.remoteFile, null);
        transferItem.limit = this.transferLimit;
        transferItem.setPosition(this.startOffset);
        transferItem.setLocalPath(this.localFile);
        transferItem.setRemotePath(this.remoteFile);
        transferItem.state.setMaxOutstanding(this.maxOutstanding);
        transferItem.state.setStep(0);
        try {
          // A caller-supplied stream is used instead of opening LocalFile, and shareInput is
          // passed along with it.
          if (this.localOutput != null) {
            transferItem.setOutput(this.localOutput, this.shareInput);
          } else {
            transferItem.openOutput(this.localFile, this.partialTransfer);
          }
        } catch (BaseException bex) {
          try {
            transferItem.close();
          } catch (BaseException ex) {
          }
          throw bex;
        }
        transfers.add(transferItem);
        this.onFileDone(1, transferItem.getLocalPath(), transferItem.getRemotePath());
        // The single file's start already sits in its position, so startOffset is cleared; step 3
        // later passes the cleared value to createOpenRequest.
        this.startOffset = 0L;
      }
    }
    if (!this.isSessionActive()) {
      throw new BaseException(32000, "Connection closed unexpectedly.");
    }
    synchronized (this.lock) {
      try {
        // Runs until the queue and the set of open transfers are both empty; an abort stops queued
        // files from starting and lets the open ones wind down.
        while (this.transferQueue.size() > 0 || transfers.size() > 0) {
          if (this.transferQueue.size() > 0) {
            // After an abort with nothing open the rest of the queue is left unprocessed.
            if (this.abortRequested && transfers.size() == 0) {
              break;
            }
            while (!this.abortRequested && this.transferQueue.size() >= 2 && transfers.size() < this.simultaneousLimit) {
              if (!this.isSessionActive()) {
                throw new BaseException(32000, "Connection closed unexpectedly.");
              }
              String remotePath = (String) this.transferQueue.get(0);
              String localPath = (String) this.transferQueue.get(1);
              this.transferQueue.removeElementAt(0);
              this.transferQueue.removeElementAt(0);
              try {
                transferItem = new TransferState(remotePath, null);
                transferItem.setLocalPath(localPath);
                transferItem.setRemotePath(remotePath);
                transferItem.state.setMaxOutstanding(this.maxOutstanding);
                transferItem.state.setStep(0);
                transferItem.openOutput(localPath, this.partialTransfer);
                this.onFileDone(1, transferItem.getLocalPath(), transferItem.getRemotePath());
                if (transferItem != null) {
                  transfers.add(transferItem);
                }
              } catch (BaseException bex) {
                this.onFileError(bex.getCode(), bex.getMessage(), localPath, remotePath);
              }
            }
          }
          for (int j = 0; j < transfers.size(); ++j) {
            if (!this.isSessionActive()) {
              throw new BaseException(32000, "Connection closed unexpectedly.");
            }
            ByteInput message = null;
            ByteInput responseData = null;
            transferItem = (TransferState) transfers.get(j);
            if (transferItem.isClosed()) {
              transferItem.state.setStep(1);
            } else {
              // On abort, a transfer holding a handle (steps 4 and 5) moves to 6 so the handle is
              // closed, and one not yet opened (step 3 or below) is finished at once.
              if (this.abortRequested && !transferItem.state.isFull()) {
                if (3 < transferItem.state.getStep() && transferItem.state.getStep() < 6) {
                  transferItem.state.setStep(6);
                } else if (transferItem.state.getStep() <= 3) {
                  transferItem.state.setStep(10);
                }
              }
              // Each branch sends at most one request and records its id with addRequest so the
              // reply can be matched later.
              if (transferItem.state.getStep() == 0 && !transferItem.state.isFull()) {
                if (transferItem.getRemotePath().length() == 0) {
                  throw new BaseException(1107, "You must set RemoteFile before attempting a download or upload.");
                }
                String path = transferItem.getRemotePath();
                if (!path.startsWith(SftpHelper.normalizePath(this.allowBackslashInName, SftpClient.rootPath))) {
                  path = SftpHelper.combinePath(this.allowBackslashInName, this.remoteDirectory, transferItem.getRemotePath());
                }
                message = SftpHelper.createPacket((byte) 17);
                message.writeString(path, this.getEncoding());
                if (this.negotiatedVersion >= 4) {
                  message.writeInt(65535);
                }
                this.handleDhMessage(message);
                transferItem.state.addRequest(this.requestId);
                transferItem.state.setStep(2);
              } else if (transferItem.state.getStep() == 3 && !transferItem.state.isFull()) {
                message = SftpHelper.createOpenRequest(this.remoteDirectory, transferItem.getRemotePath(), this.currentAction, this.startOffset, this.negotiatedVersion, this.transferMode, this.partialTransfer, this.allowBackslashInName, SftpClient.rootPath, this.getEncoding());
                this.handleDhMessage(message);
                transferItem.state.addRequest(this.requestId);
                transferItem.state.setStep(4);
              } else if (transferItem.state.getStep() == 5 && !transferItem.state.isFull()) {
                // Reads are pipelined: the next offset is the position plus one chunk per
                // outstanding read, so position 0 with two reads outstanding and 32768-byte chunks
                // gives offset 65536.
                long srcOffset = transferItem.getPosition() + transferItem.state.getOutstanding() * this.maxFileData;
                // With a known size, reads go out for offsets not past it; past it, or with size
                // 0, a read goes out only when none is outstanding, so one request probes for end
                // of file. For size 70000 and 32768-byte chunks, offsets 0, 32768 and 65536 go out
                // together and 98304 only after those are answered.
                if ((transferItem.getFileSize() == 0L || srcOffset > transferItem.getFileSize()) && transferItem.state.getOutstanding() == 0 || srcOffset <= transferItem.getFileSize()) {
                  message = SftpHelper.createPacket((byte) 5);
                  message.writeBlock(transferItem.getHandle());
                  message.writeLong(srcOffset);
                  message.writeInt(this.maxFileData);
                  this.handleDhMessage(message);
                  transferItem.state.addRequest(this.requestId);
                }
              } else if (transferItem.state.getStep() == 6 && !transferItem.state.isFull()) {
                message = SftpHelper.createPacket((byte) 4);
                message.writeBlock(transferItem.getHandle());
                this.handleDhMessage(message);
                transferItem.state.addRequest(this.requestId);
                transferItem.state.setStep(7);
              }
              this.waitForEvent();
              BaseException bex = null;
              try {
                if (this.responseQueue.size() > 0) {
                  // handle the response for the transfer with the oldest outstanding request
                  int index = this.requestId;
                  for (int k = 0; k < transfers.size(); ++k) {
                    TransferState tmpItem = (TransferState) transfers.get(k);
                    if (tmpItem.state.getOutstanding() > 0 && tmpItem.state.getLowestRequest() < index) {
                      transferItem = tmpItem;
                      index = tmpItem.state.getLowestRequest();
                    }
                  }
                  // If the queue head answers a newer request than the oldest outstanding one,
                  // this pass handles no reply and waits for the oldest.
                  if (((ByteInput) this.responseQueue.get(0)).getInt(1) > index) {
                    continue;
                  }
                  if (transferItem.state.getStep() == 2) {
                    // An error reply here ends the transfer through bex below.
                    responseData = this.readResponse(105, 0, index, "Get file properties");
                    transferItem.state.attributes = new ArchiveEntry(responseData, this.negotiatedVersion);
                    transferItem.state.removeRequest(index);
                    transferItem.state.setStep(3);
                  } else if (transferItem.state.getStep() == 4) {
                    transferItem.setHandle(this.readResponse(102, 0, index, "Open remote file").readBytes());
                    // Size and times from the earlier STAT are copied now that the file is open.
                    if (transferItem.state.attributes != null) {
                      transferItem.setFileSize(transferItem.state.attributes.crc);
                      transferItem.setModifyTime(transferItem.state.attributes.ctime);
                      transferItem.setAccessTime(transferItem.state.attributes.mtime);
                      transferItem.setCreateTime(transferItem.state.attributes.atime);
                    }
                    transferItem.state.removeRequest(index);
                    transferItem.state.setStep(5);
                  } else if (transferItem.state.getStep() == 5) {
                    // Status 1 is accepted so end of file arrives as a STATUS reply instead of an
                    // error.
                    responseData = this.readResponse(103, 1, index, "Read remote file");
                    transferItem.state.removeRequest(index);
                    if (getMessageType(responseData) == 103) {
                      boolean transferCut = false;
                      byte[] data = responseData.readBytes();
                      // TransferredDataLimit trims the chunk that crosses it and ends the
                      // transfer: limit 100000 with 98304 bytes received and a 32768-byte chunk
                      // keeps 1696 bytes.
                      if (transferItem.limit > 0L && data.length + transferItem.getReceived() > transferItem.limit) {
                        data = ByteArrays.subArray(data, 0, (int) (transferItem.limit - transferItem.getReceived()));
                        transferCut = true;
                      }
                      transferItem.setPosition(transferItem.getPosition() + data.length);
                      transferItem.addReceived(data.length);
                      OutputStream localOutput = transferItem.getOutput();
                      if (localOutput != null) {
                        // In text mode the server's end-of-line sequence is replaced by the local
                        // one when the two differ.
                        if (this.transferMode == 1 && SftpHelper.needsReplacement(this.localEol, this.serverEol)) {
                          SftpHelper.writeReplaced(localOutput, data, this.serverEol, this.localEol);
                        } else {
                          localOutput.write(data);
                        }
                      }
                      // Percent of the known size, so position 49152 of 65536 gives 75; -1 when
                      // the size is unknown.
                      int percent = transferItem.getFileSize() != 0L ? (int) ((double) transferItem.getPosition() / (double) transferItem.getFileSize() * 100.0) : -1;
                      // cancel starts true when the limit cut the chunk, so the listener sees it;
                      // a listener setting it true moves the transfer to close.
                      boolean[] cancel = {transferCut};
                      this.onProgress(1, transferItem.getLocalPath(), transferItem.getRemotePath(), transferItem.getPosition(), percent, data, cancel);
                      if (cancel[0]) {
                        transferItem.state.setStep(6);
                      }
                    } else if (getMessageType(responseData) == 101 && this.statusCode == 1) {
                      transferItem.state.setStep(6);
                    }
                  } else if (transferItem.state.getStep() == 7) {
                    // A CLOSE is answered with STATUS; code 0 passes readResponse despite the DATA
                    // type given, and the transfer is done once no request of it remains
                    // outstanding.
                    responseData = this.readResponse(103, 1, index, "Close file handle");
                    transferItem.state.removeRequest(index);
                    if (getMessageType(responseData) == 101 && transferItem.state.getOutstanding() == 0) {
                      transferItem.state.setStep(10);
                    }
                  }
                }
              } catch (BaseException tbex) {
                bex = tbex;
              } catch (IOException tiex) {
                String errMessage = "Cannot write LocalFile: " + BaseException.describe(tiex);
                bex = new BaseException(304, errMessage);
              }
              boolean completed = false;
              if (transferItem.state.getStep() == 10 || bex != null) {
                transferItem.close();
                // 1103 is readResponse's code for a rejected status; the local file written so far
                // is then deleted.
                if (bex != null && bex.getCode() == 1103) {
                  File partialFile = new File(transferItem.getLocalPath());
                  partialFile.delete();
                }
                completed = true;
              }
              if (bex != null) {
                // A single file rethrows so the whole action fails; queued files report the error
                // and the loop goes on.
                if (lastFile) {
                  throw bex;
                }
                this.onFileError(bex.getCode(), bex.getMessage(), transferItem.getLocalPath(), transferItem.getRemotePath());
              } else if (completed) {
                this.onFileComplete(1, transferItem.getLocalPath(), transferItem.getRemotePath());
                if (this.preserveFileTime) {
                  this.setLocalModTime(transferItem.getLocalPath(), transferItem.getModifyTime(), transferItem.getAccessTime(), transferItem.getCreateTime());
                }
              }
            }
          }
          // Drops transfers that finished or were closed; --j keeps the index on the element that
          // slides into the freed place.
          for (int j = 0; j < transfers.size(); ++j) {
            transferItem = (TransferState) transfers.get(j);
            if (transferItem.isClosed() || transferItem.state.getStep() == 10) {
              transfers.removeElementAt(j);
              --j;
            } else {
              if (transferItem.state.getStep() != 1) {
                continue;
              }
              transfers.removeElementAt(j);
              --j;
            }
          }
        }
      } finally {
        this.checkInterrupt();
        this.cleanupTransfers(transfers);
      }
    }
  }

  /**
   * Download with one READ in flight at a time: each pass over the open transfers sends a READ at
   * the transfer's position and waits for its reply through sendPacket. A queue of files is opened
   * by processQueue, with onTick fired and new files started after every pass; without a queue
   * RemoteFile is opened at startOffset. A file ends on end-of-file status, when the limit cuts
   * it, or when the listener cancels.
   */
  private void downloadSync() {
    TransferState transferItem = null;
    Vector transfers = new Vector();
    boolean lastFile = false;
    boolean singleFile = false;
    synchronized (this.lock) {
      if (this.transferQueue.size() > 0) {
        this.processQueue(transfers);
      } else {
        singleFile = true;
        lastFile = true;
        transferItem = this.openRemoteFile(this.remoteFile, this.startOffset);
        transferItem.limit = this.transferLimit;
        try {
          if (this.localOutput != null) {
            transferItem.setOutput(this.localOutput, this.shareInput);
          } else {
            transferItem.openOutput(this.localFile, this.partialTransfer);
          }
        } catch (BaseException bex) {
          // When the local side cannot be opened, the remote handle just opened is closed too and
          // the original error is thrown.
          try {
            transferItem.close();
            this.releaseHandle(transferItem.getHandle());
          } catch (BaseException ex) {
          }
          throw bex;
        }
        transfers.add(transferItem);
        this.onFileDone(1, transferItem.getLocalPath(), transferItem.getRemotePath());
        this.startOffset = 0L;
      }
    }
    if (!this.isSessionActive()) {
      throw new BaseException(32000, "Connection closed unexpectedly.");
    }
    synchronized (this.lock) {
      try {
        while (true) {
          boolean purgeTransfers = false;
          for (int j = 0; j < transfers.size(); ++j) {
            ByteInput request = null;
            ByteInput responseData = null;
            if (!this.isSessionActive()) {
              throw new BaseException(32000, "Connection closed unexpectedly.");
            }
            this.checkInterrupt();
            this.processEvents();
            transferItem = (TransferState) transfers.get(j);
            if (transferItem.isClosed()) {
              purgeTransfers = true;
            } else {
              boolean completeTransfer = false;
              BaseException bex = null;
              try {
                request = SftpHelper.createPacket((byte) 5);
                request.writeBlock(transferItem.getHandle());
                request.writeLong(transferItem.getPosition());
                request.writeInt(this.maxFileData);
                responseData = this.sendPacket(request, (byte) 103, 1, "Read remote file");
                if (getMessageType(responseData) == 103) {
                  boolean transferCut = false;
                  byte[] data = responseData.readBytes();
                  if (transferItem.limit > 0L && data.length + transferItem.getReceived() > transferItem.limit) {
                    data = ByteArrays.subArray(data, 0, (int) (transferItem.limit - transferItem.getReceived()));
                    transferCut = true;
                  }
                  transferItem.setPosition(transferItem.getPosition() + data.length);
                  transferItem.addReceived(data.length);
                  OutputStream localOutput = transferItem.getOutput();
                  if (localOutput != null) {
                    if (this.transferMode == 1 && SftpHelper.needsReplacement(this.localEol, this.serverEol)) {
                      SftpHelper.writeReplaced(localOutput, data, this.serverEol, this.localEol);
                    } else {
                      localOutput.write(data);
                    }
                  }
                  int percent = transferItem.getFileSize() != 0L ? (int) ((double) transferItem.getPosition() / (double) transferItem.getFileSize() * 100.0) : -1;
                  boolean[] cancel = {transferCut};
                  this.onProgress(1, transferItem.getLocalPath(), transferItem.getRemotePath(), transferItem.getPosition(), percent, data, cancel);
                  completeTransfer = cancel[0];
                } else if (getMessageType(responseData) == 101) {
                  // Status 1, accepted by sendPacket, is end of file; a STATUS 0 reply leaves the
                  // transfer open.
                  completeTransfer = this.statusCode == 1;
                }
              } catch (BaseException tbex) {
                bex = tbex;
              } catch (IOException tiex) {
                String errMessage = "Cannot write LocalFile: " + BaseException.describe(tiex);
                bex = new BaseException(304, errMessage);
              }
              if (completeTransfer || bex != null) {
                purgeTransfers = true;
                transferItem.close();
                // Error 201 skips closing the remote handle; every other ending closes it, and a
                // failure there becomes the file's error or, if it already had one, an extra
                // report.
                if (bex == null || bex.getCode() != 201) {
                  try {
                    this.releaseHandle(transferItem.getHandle());
                    transferItem.setHandle(null);
                  } catch (BaseException ex) {
                    if (bex == null) {
                      bex = ex;
                    } else {
                      this.onFileError(ex.getCode(), "Failed to close remote file: " + ex.getMessage(), transferItem.getLocalPath(), transferItem.getRemotePath());
                    }
                  }
                }
              }
              if (bex != null) {
                if (lastFile) {
                  throw bex;
                }
                this.onFileError(bex.getCode(), bex.getMessage(), transferItem.getLocalPath(), transferItem.getRemotePath());
              } else if (completeTransfer) {
                this.onFileComplete(1, transferItem.getLocalPath(), transferItem.getRemotePath());
                if (this.preserveFileTime) {
                  this.setLocalModTime(transferItem.getLocalPath(), transferItem.getModifyTime(), transferItem.getAccessTime(), transferItem.getCreateTime());
                }
              }
            }
          }
          int j = 0;
          // Runs only when a transfer was closed in this pass; removing without advancing j keeps
          // the next item from being skipped.
          while (purgeTransfers && j < transfers.size()) {
            transferItem = (TransferState) transfers.get(j);
            if (transferItem.isClosed()) {
              transfers.removeElementAt(j);
            } else {
              ++j;
            }
          }
          // Queued transfers get a tick event and new files after each pass; a single file does
          // not.
          if (!singleFile) {
            this.onTick(1);
            this.processQueue(transfers);
          }
          if (transfers.size() <= 0) {
            break;
          }
          // lastFile starts true only for a single file; this keeps it true while at most one
          // transfer is open, and once false it stays false.
          lastFile = lastFile && transfers.size() <= 1;
        }
      } finally {
        this.cleanupTransfers(transfers);
      }
    }
  }

  /**
   * Pipelined upload using the download's step machine plus steps 8 (send SETSTAT with local
   * times) and 9 (await it). A resume (action 4) starts at step 3 and opens directly, a plain
   * upload (action 5) starts at step 0 with a STAT. In step 5 each pass reads one local chunk and
   * sends it as a WRITE, so up to the transfer's outstanding limit of writes may await their
   * status.
   */
  private void uploadAsync() {
    TransferState transferItem = null;
    Vector transfers = new Vector();
    boolean lastFile = false;
    boolean singleFile = false;
    synchronized (this.lock) {
      this.resetStatus();
      if (this.transferQueue.size() <= 0) {
        lastFile = true;
        singleFile = true;
        long[] streamSize = {0L};
        InputStream tempStream = null;
        try {
          // LocalFile is opened only when no stream was supplied; streamSize receives the size
          // openInput reports.
          if (this.localInput == null) {
            tempStream = TransferState.openInput(this.localFile, streamSize, this.startOffset);
          }
        } catch (BaseException bex) {
          if (tempStream != null) {
            try {
              tempStream.close();
            } catch (IOException ex) {
            }
          }
          throw bex;
        }
        transferItem = new TransferState(this.remoteFile, null);
        transferItem.limit = this.transferLimit;
        transferItem.setPosition(this.startOffset);
        transferItem.setLocalPath(this.localFile);
        transferItem.setRemotePath(this.remoteFile);
        transferItem.state.setMaxOutstanding(this.maxOutstanding);
        if (this.currentAction == 4) {
          transferItem.state.setStep(3);
        } else if (this.currentAction == 5) {
          transferItem.state.setStep(0);
        }
        try {
          if (this.localInput != null) {
            try {
              // A supplied stream is advanced by startOffset here, and a skip failure is reported
              // rather than thrown.
              if (this.startOffset > 0L) {
                this.localInput.skip(this.startOffset);
              }
            } catch (IOException ex2) {
              this.onServerStatus(305, "Failed to skip '" + this.startOffset + "' bytes for upload stream.");
            }
            transferItem.setInput("", this.localInput, this.shareInput);
            try {
              // For a resume the expected size includes the skipped bytes and addSent below counts
              // them as sent, so progress starts at the offset: 1000 bytes available after
              // skipping 200 gives size 1200 with 200 sent, about 16%.
              transferItem.setFileSize(this.localInput.available() + ((this.currentAction == 4) ? this.startOffset : 0L));
            } catch (Exception ex3) {
            }
          } else {
            transferItem.setInput(this.localFile, tempStream, true);
            // A plain upload's expected size leaves out the skipped startOffset; a resume's keeps
            // it.
            transferItem.setFileSize(streamSize[0] - ((this.currentAction == 4) ? 0L : this.startOffset));
          }
          if (this.currentAction == 4) {
            transferItem.addSent(this.startOffset);
          }
        } catch (BaseException bex) {
          try {
            transferItem.close();
            this.releaseHandle(transferItem.getHandle());
          } catch (BaseException ex4) {
          }
          throw bex;
        }
        transfers.add(transferItem);
        this.onFileDone(0, transferItem.getLocalPath(), transferItem.getRemotePath());
      }
    }
    if (!this.isSessionActive()) {
      throw new BaseException(32000, "Connection closed unexpectedly.");
    }
    // One reusable chunk buffer; progressData keeps a copy of the last chunk sent for the progress
    // event, and bex lives across passes.
    byte[] tempData = new byte[this.maxFileData];
    byte[] progressData = null;
    BaseException bex = null;
    synchronized (this.lock) {
      try {
        while (this.transferQueue.size() > 0 || transfers.size() > 0) {
          if (this.transferQueue.size() > 0) {
            if (this.abortRequested && transfers.size() == 0) {
              break;
            }
            while (!this.abortRequested && this.transferQueue.size() >= 2 && transfers.size() < this.simultaneousLimit) {
              if (!this.isSessionActive()) {
                throw new BaseException(32000, "Connection closed unexpectedly.");
              }
              String remotePath = (String) this.transferQueue.get(0);
              String localPath = (String) this.transferQueue.get(1);
              this.transferQueue.removeElementAt(0);
              this.transferQueue.removeElementAt(0);
              try {
                transferItem = new TransferState(remotePath, null);
                transferItem.setLocalPath(localPath);
                transferItem.setRemotePath(remotePath);
                transferItem.state.setMaxOutstanding(this.maxOutstanding);
                if (this.currentAction == 4) {
                  transferItem.state.setStep(3);
                } else if (this.currentAction == 5) {
                  transferItem.state.setStep(0);
                }
                long[] streamSize = {0L};
                InputStream tempStream = null;
                try {
                  tempStream = TransferState.openInput(localPath, streamSize, 0L);
                  transferItem.setInput(localPath, tempStream, true);
                  transferItem.setFileSize(streamSize[0]);
                  this.onFileDone(0, transferItem.getLocalPath(), transferItem.getRemotePath());
                } catch (BaseException bex2) {
                  if (tempStream != null) {
                    try {
                      tempStream.close();
                    } catch (IOException ex5) {
                    }
                  }
                  throw bex2;
                }
                if (transferItem != null) {
                  transfers.add(transferItem);
                }
              } catch (BaseException bex2) {
                this.onFileError(bex2.getCode(), bex2.getMessage(), localPath, remotePath);
              }
            }
          }
          for (int j = 0; j < transfers.size(); ++j) {
            if (!this.isSessionActive()) {
              throw new BaseException(32000, "Connection closed unexpectedly.");
            }
            ByteInput message = null;
            ByteInput responseData = null;
            transferItem = (TransferState) transfers.get(j);
            if (transferItem.isClosed()) {
              transferItem.state.setStep(1);
            } else {
              if (this.abortRequested && !transferItem.state.isFull()) {
                if (3 < transferItem.state.getStep() && transferItem.state.getStep() < 6) {
                  transferItem.state.setStep(6);
                } else if (transferItem.state.getStep() <= 3) {
                  transferItem.state.setStep(10);
                }
              }
              if (transferItem.state.getStep() == 0 && !transferItem.state.isFull()) {
                // Only a plain upload checks the remote file first; other actions go straight to
                // the open.
                if (this.currentAction != 5) {
                  transferItem.state.setStep(3);
                  continue;
                }
                if (transferItem.getRemotePath().length() == 0) {
                  throw new BaseException(1107, "You must set RemoteFile before attempting a download or upload.");
                }
                String path = transferItem.getRemotePath();
                if (!path.startsWith(SftpHelper.normalizePath(this.allowBackslashInName, SftpClient.rootPath))) {
                  path = SftpHelper.combinePath(this.allowBackslashInName, this.remoteDirectory, transferItem.getRemotePath());
                }
                message = SftpHelper.createPacket((byte) 17);
                message.writeString(path, this.getEncoding());
                if (this.negotiatedVersion >= 4) {
                  message.writeInt(65535);
                }
                this.handleDhMessage(message);
                transferItem.state.addRequest(this.requestId);
                transferItem.state.setStep(2);
              } else if (transferItem.state.getStep() == 3 && !transferItem.state.isFull()) {
                if (transferItem.getRemotePath().length() == 0) {
                  throw new BaseException(1107, "You must set RemoteFile before attempting a download or upload.");
                }
                message = SftpHelper.createOpenRequest(this.remoteDirectory, transferItem.getRemotePath(), this.currentAction, this.startOffset, this.negotiatedVersion, this.transferMode, this.partialTransfer, this.allowBackslashInName, SftpClient.rootPath, this.getEncoding());
                this.handleDhMessage(message);
                transferItem.state.addRequest(this.requestId);
                transferItem.state.setStep(4);
              } else if (transferItem.state.getStep() == 5 && !transferItem.state.isFull()) {
                if (this.realTimeUpload && transferItem.getTimer() == null) {
                  transferItem.setTimer(new TransferWindow().withAgeLimit(this.realTimeAgeLimit));
                }
                try {
                  int tempBytes = transferItem.getInput().read(tempData, 0, tempData.length);
                  if (tempBytes <= 0) {
                    // At end of input in real-time mode the transfer waits for more data until its
                    // TransferWindow expires; otherwise it moves to close once every write is
                    // acknowledged.
                    if (this.realTimeUpload && transferItem.getTimer().remaining(TransferWindow.now()) > 0) {
                      continue;
                    }
                    if (transferItem.state.getOutstanding() == 0) {
                      transferItem.state.setStep(6);
                    }
                  } else {
                    message = SftpHelper.createPacket((byte) 6);
                    message.writeBlock(transferItem.getHandle());
                    message.writeLong(transferItem.getPosition());
                    // Text mode replaces local line ends with the server's, and the expected size
                    // grows by the bytes added: ten one-byte line ends replaced by two-byte ones
                    // add 10.
                    if (this.transferMode == 1 && SftpHelper.needsReplacement(this.localEol, this.serverEol)) {
                      int rawTempBytes = tempBytes;
                      progressData = SftpHelper.replaceBytes(tempData, this.localEol, this.serverEol, tempBytes);
                      tempBytes = progressData.length;
                      message.writeBlockRange(progressData, 0, tempBytes);
                      if (!this.realTimeUpload) {
                        transferItem.setFileSize(transferItem.getFileSize() + (tempBytes - rawTempBytes));
                      }
                    } else {
                      message.writeBlockRange(tempData, 0, tempBytes);
                      progressData = new byte[tempBytes];
                      System.arraycopy(tempData, 0, progressData, 0, tempBytes);
                    }
                    this.handleDhMessage(message);
                    transferItem.state.addRequest(this.requestId);
                    // Position and sent count advance by the bytes actually sent, after any
                    // line-end replacement.
                    transferItem.setPosition(transferItem.getPosition() + tempBytes);
                    transferItem.addSent(tempBytes);
                  }
                } catch (BaseException tbex2) {
                  bex = tbex2;
                } catch (IOException tiex2) {
                  String errMessage = "Cannot read LocalFile: " + BaseException.describe(tiex2);
                  bex = new BaseException(305, errMessage);
                }
              } else if (transferItem.state.getStep() == 6 && !transferItem.state.isFull()) {
                message = SftpHelper.createPacket((byte) 4);
                message.writeBlock(transferItem.getHandle());
                this.handleDhMessage(message);
                transferItem.state.addRequest(this.requestId);
                transferItem.state.setStep(7);
              } else if (transferItem.state.getStep() == 8 && !transferItem.state.isFull()) {
                this.handleDhMessage(this.setFileTimes(transferItem));
                transferItem.state.addRequest(this.requestId);
                transferItem.state.setStep(9);
              }
              this.waitForEvent();
              try {
                if (this.responseQueue.size() > 0) {
                  // handle the response for the transfer with the oldest outstanding request
                  int index = this.requestId;
                  for (int k = 0; k < transfers.size(); ++k) {
                    TransferState tmpItem = (TransferState) transfers.get(k);
                    if (tmpItem.state.getOutstanding() > 0 && tmpItem.state.getLowestRequest() < index) {
                      transferItem = tmpItem;
                      index = tmpItem.state.getLowestRequest();
                    }
                  }
                  if (((ByteInput) this.responseQueue.get(0)).getInt(1) > index) {
                    continue;
                  }
                  if (transferItem.state.getStep() == 2) {
                    // A failed STAT, as for a file that does not exist yet, is ignored and leaves
                    // the attributes null.
                    try {
                      responseData = this.readResponse(105, 0, index, "Get file properties");
                      transferItem.state.attributes = new ArchiveEntry(responseData, this.negotiatedVersion);
                    } catch (BaseException bex3) {
                    }
                    transferItem.state.removeRequest(index);
                    transferItem.state.setStep(3);
                  } else if (transferItem.state.getStep() == 4) {
                    ByteInput openResponse;
                    // A single upload fails on an open error; a queued one closes its input, is
                    // finished and reported, and the loop continues.
                    if (singleFile) {
                      openResponse = this.readResponse(102, 0, index, "Open remote file");
                    } else {
                      try {
                        openResponse = this.readResponse(102, 0, index, "Open remote file");
                      } catch (BaseException bex4) {
                        if (transferItem.getInput() != null) {
                          try {
                            transferItem.getInput().close();
                          } catch (IOException ex6) {
                          }
                        }
                        transferItem.state.removeRequest(index);
                        transferItem.state.setStep(10);
                        this.onFileError(bex4.getCode(), bex4.getMessage(), transferItem.getLocalPath(), transferItem.getRemotePath());
                        continue;
                      }
                    }
                    if (bex == null) {
                      transferItem.setHandle(openResponse.readBytes());
                      // For a plain upload of an existing file the write position starts at the
                      // STAT reply's crc value.
                      if (this.currentAction == 5 && transferItem.state.attributes != null) {
                        transferItem.setPosition(transferItem.state.attributes.crc);
                      }
                      transferItem.state.setStep(5);
                    }
                    // Cleared after the first open so later opens do not reuse the single file's
                    // offset.
                    this.startOffset = 0L;
                    transferItem.state.removeRequest(index);
                  } else if (transferItem.state.getStep() == 5) {
                    try {
                      this.readResponse(101, 0, index, "Write remote file");
                    } catch (BaseException tbex3) {
                      // On a write status error while other writes of the file are still
                      // outstanding, its outstanding limit is lowered to the current count and the
                      // error is not raised yet; with none outstanding it is raised.
                      if (tbex3.getCode() == 1103) {
                        transferItem.state.removeRequest(index);
                        if (transferItem.state.getOutstanding() > 0) {
                          transferItem.state.setMaxOutstanding(transferItem.state.getOutstanding());
                          continue;
                        }
                      }
                      throw tbex3;
                    }
                    transferItem.state.removeRequest(index);
                    // Percent is -1 for real-time uploads as for size 0, since their total is not
                    // fixed.
                    int percent = transferItem.getFileSize() != 0L && !this.realTimeUpload ? (int) ((double) transferItem.getSent() / (double) transferItem.getFileSize() * 100.0) : -1;
                    boolean[] cancel = {false};
                    this.onProgress(0, transferItem.getLocalPath(), transferItem.getRemotePath(), transferItem.getSent(), percent, progressData, cancel);
                    if (cancel[0]) {
                      transferItem.state.setStep(6);
                    }
                    if (this.realTimeUpload) {
                      // Each acknowledged write restarts the real-time waiting window.
                      transferItem.setTimer(new TransferWindow().withAgeLimit(this.realTimeAgeLimit));
                    }
                  } else if (transferItem.state.getStep() == 7) {
                    responseData = this.readResponse(103, 1, index, "Close file handle");
                    transferItem.state.removeRequest(index);
                    transferItem.setHandle(null);
                    if (getMessageType(responseData) == 101 && transferItem.state.getOutstanding() == 0) {
                      // Times are set only after a normal close, never after an abort.
                      if (this.preserveFileTime && !this.abortRequested) {
                        transferItem.state.setStep(8);
                      } else {
                        transferItem.state.setStep(10);
                      }
                    }
                  } else if (transferItem.state.getStep() == 9) {
                    responseData = this.readResponse(101, 0, index, "Set file properties");
                    transferItem.state.removeRequest(index);
                    if (getMessageType(responseData) == 101 && transferItem.state.getOutstanding() == 0) {
                      transferItem.state.setStep(10);
                    }
                  }
                }
              } catch (BaseException tbex4) {
                bex = tbex4;
              }
              boolean completed = false;
              if (transferItem.state.getStep() == 10 || bex != null) {
                transferItem.close();
                completed = true;
              }
              if (bex != null) {
                if (lastFile) {
                  throw bex;
                }
                this.onFileError(bex.getCode(), bex.getMessage(), transferItem.getLocalPath(), transferItem.getRemotePath());
              } else if (completed) {
                this.onFileComplete(1, transferItem.getLocalPath(), transferItem.getRemotePath());
              }
            }
          }
          for (int j = 0; j < transfers.size(); ++j) {
            transferItem = (TransferState) transfers.get(j);
            if (transferItem.isClosed() || transferItem.state.getStep() == 10) {
              transfers.removeElementAt(j);
              --j;
            } else {
              if (transferItem.state.getStep() != 1) {
                continue;
              }
              transfers.removeElementAt(j);
              --j;
            }
          }
        }
      } finally {
        this.checkInterrupt();
        this.cleanupTransfers(transfers);
      }
    }
  }

  /**
   * Upload that waits for each WRITE status, except for a single file without a queue: that case
   * records write ids in pendingWrites, sends the next chunk without waiting and drains replies as
   * they arrive. When a file ends, remaining writes are drained, the handle is closed and, with
   * PreserveFileTime, a SETSTAT with the local file's times is sent; a failure there is only
   * reported.
   */
  private void uploadSync() {
    TransferState transferItem = null;
    Vector transfers = new Vector();
    Vector pendingWrites = null;
    boolean lastFile = false;
    synchronized (this.lock) {
      this.resetStatus();
      if (this.transferQueue.size() > 0) {
        this.processQueue(transfers);
      } else {
        pendingWrites = new Vector();
        lastFile = true;
        long[] streamSize = {0L};
        InputStream tempStream = null;
        try {
          if (this.localInput == null) {
            tempStream = TransferState.openInput(this.localFile, streamSize, this.startOffset);
          }
        } catch (BaseException bex) {
          if (tempStream != null) {
            try {
              tempStream.close();
            } catch (IOException ex) {
            }
          }
          throw bex;
        }
        try {
          transferItem = this.openRemoteFile(this.remoteFile, this.startOffset);
        } catch (BaseException bex) {
          if (tempStream != null) {
            try {
              tempStream.close();
            } catch (IOException ex2) {
            }
          }
          // When the remote open fails, a supplied stream is closed as well only if shareInput is
          // set.
          if (this.localInput != null && this.shareInput) {
            try {
              this.localInput.close();
            } catch (IOException ex3) {
            }
          }
          throw bex;
        }
        try {
          if (this.localInput != null) {
            try {
              if (this.startOffset > 0L) {
                this.localInput.skip(this.startOffset);
              }
            } catch (IOException ex4) {
              this.onServerStatus(305, "Failed to skip '" + this.startOffset + "' bytes for upload stream.");
            }
            transferItem.setInput("", this.localInput, this.shareInput);
            try {
              transferItem.setFileSize(this.localInput.available() + ((this.currentAction == 4) ? this.startOffset : 0L));
            } catch (IOException ex5) {
            }
          } else {
            transferItem.setInput(this.localFile, tempStream, true);
            transferItem.setFileSize(streamSize[0] - ((this.currentAction == 4) ? 0L : this.startOffset));
          }
          if (this.currentAction == 4) {
            transferItem.addSent(this.startOffset);
          }
        } catch (BaseException bex) {
          try {
            transferItem.close();
            this.releaseHandle(transferItem.getHandle());
          } catch (BaseException ex6) {
          }
          throw bex;
        }
        transfers.add(transferItem);
        this.onFileDone(0, transferItem.getLocalPath(), transferItem.getRemotePath());
        this.startOffset = 0L;
      }
    }
    if (!this.isSessionActive()) {
      throw new BaseException(32000, "Connection closed unexpectedly.");
    }
    synchronized (this.lock) {
      try {
        byte[] tempData = new byte[this.maxFileData];
        while (true) {
          boolean purgeTransfers = false;
          for (int j = 0; j < transfers.size(); ++j) {
            ByteInput request = null;
            ByteInput responseData = null;
            if (!this.isSessionActive()) {
              throw new BaseException(32000, "Connection closed unexpectedly.");
            }
            this.checkInterrupt();
            this.processEvents();
            transferItem = (TransferState) transfers.get(j);
            if (transferItem.isClosed()) {
              purgeTransfers = true;
            } else {
              if (this.realTimeUpload && transferItem.getTimer() == null) {
                transferItem.setTimer(new TransferWindow().withAgeLimit(this.realTimeAgeLimit));
              }
              BaseException bex = null;
              boolean completeTransfer = false;
              try {
                int bytesRead = transferItem.getInput().read(tempData, 0, tempData.length);
                if (bytesRead <= 0) {
                  // In real-time mode an empty read waits for the window to expire before ending
                  // the file.
                  if (this.realTimeUpload && transferItem.getTimer().remaining(TransferWindow.now()) > 0) {
                    continue;
                  }
                  completeTransfer = true;
                }
                if (!completeTransfer) {
                  request = SftpHelper.createPacket((byte) 6);
                  request.writeBlock(transferItem.getHandle());
                  request.writeLong(transferItem.getPosition());
                  byte[] progressData;
                  if (this.transferMode == 1 && SftpHelper.needsReplacement(this.localEol, this.serverEol)) {
                    int rawBytesRead = bytesRead;
                    progressData = SftpHelper.replaceBytes(tempData, this.localEol, this.serverEol, bytesRead);
                    bytesRead = progressData.length;
                    request.writeBlockRange(progressData, 0, bytesRead);
                    if (!this.realTimeUpload) {
                      transferItem.setFileSize(transferItem.getFileSize() + (bytesRead - rawBytesRead));
                    }
                  } else {
                    request.writeBlockRange(tempData, 0, bytesRead);
                    progressData = new byte[bytesRead];
                    System.arraycopy(tempData, 0, progressData, 0, bytesRead);
                  }
                  this.statusCode = 0;
                  if (pendingWrites != null) {
                    this.handleDhMessage(request);
                    pendingWrites.addElement(new Integer(this.requestId));
                    // Pipelined branch: only replies already queued are read, each matched to the
                    // oldest pending write id; the first error is kept and later ones dropped.
                    while (this.responseQueue.size() > 0) {
                      try {
                        this.readResponse(101, 0, ((Integer) pendingWrites.elementAt(0)).intValue(), "Write remote file");
                      } catch (BaseException tbex) {
                        if (bex == null) {
                          bex = tbex;
                        }
                      } finally {
                        pendingWrites.removeElementAt(0);
                      }
                    }
                  } else {
                    this.sendPacket(request, (byte) 101, 0, "Write remote file");
                  }
                  transferItem.setPosition(transferItem.getPosition() + bytesRead);
                  transferItem.addSent(bytesRead);
                  int percent = transferItem.getFileSize() != 0L && !this.realTimeUpload ? (int) ((double) transferItem.getSent() / (double) transferItem.getFileSize() * 100.0) : -1;
                  boolean[] cancel = {false};
                  this.onProgress(0, transferItem.getLocalPath(), transferItem.getRemotePath(), transferItem.getSent(), percent, progressData, cancel);
                  completeTransfer = cancel[0];
                  if (this.realTimeUpload) {
                    transferItem.setTimer(new TransferWindow().withAgeLimit(this.realTimeAgeLimit));
                  }
                }
              } catch (BaseException bex2) {
                bex = bex2;
              } catch (IOException ex7) {
                String errMessage = "Cannot read LocalFile: " + BaseException.describe(ex7);
                bex = new BaseException(305, errMessage);
              }
              ByteInput propertyRequest = null;
              if (completeTransfer || bex != null) {
                purgeTransfers = true;
                // The SETSTAT is built before the local file is closed and sent only after the
                // handle is closed and no error occurred.
                if (bex == null && completeTransfer && this.preserveFileTime) {
                  propertyRequest = this.setFileTimes(transferItem);
                }
                transferItem.close();
                try {
                  // All outstanding writes are drained before the close, so their errors still
                  // count against this file.
                  while (pendingWrites != null && pendingWrites.size() > 0) {
                    try {
                      responseData = this.readResponse(101, 0, ((Integer) pendingWrites.elementAt(0)).intValue(), "Write remote file");
                    } catch (BaseException ex8) {
                      if (bex == null) {
                        bex = ex8;
                      }
                    } finally {
                      pendingWrites.removeElementAt(0);
                    }
                  }
                  // Setting pendingWrites to null also switches on the tick and queue refill
                  // below.
                  pendingWrites = null;
                  this.releaseHandle(transferItem.getHandle());
                  transferItem.setHandle(null);
                } catch (BaseException ex9) {
                  bex = ex9;
                }
              }
              if (bex != null) {
                if (lastFile) {
                  throw bex;
                }
                this.onFileError(bex.getCode(), bex.getMessage(), transferItem.getLocalPath(), transferItem.getRemotePath());
              } else if (completeTransfer) {
                if (propertyRequest != null) {
                  try {
                    responseData = this.sendPacket(propertyRequest, (byte) 101, 0, "Set file properties");
                  } catch (Exception ex10) {
                    this.onServerStatus(1100, "Failed to set remote file times. (" + BaseException.describe(ex10) + ")");
                  }
                }
                this.onFileComplete(1, transferItem.getLocalPath(), transferItem.getRemotePath());
              }
            }
          }
          // purgeTransfers in the loop condition skips the scan when nothing was closed.
          for (int j = 0; purgeTransfers && j < transfers.size(); ++j) {
            transferItem = (TransferState) transfers.get(j);
            if (transferItem.isClosed()) {
              transfers.removeElementAt(j);
              --j;
            }
          }
          if (pendingWrites == null) {
            this.onTick(1);
            this.processQueue(transfers);
          }
          if (transfers.size() <= 0) {
            break;
          }
          lastFile = lastFile && transfers.size() <= 1;
        }
      } finally {
        this.cleanupTransfers(transfers);
      }
    }
  }

  /**
   * Builds, without sending, a SETSTAT by path carrying the local file's times for the remote
   * file; failures reading the local times are reported through onServerStatus.
   */
  private ByteInput setFileTimes(TransferState transferItem) {
    ByteInput propertyRequest = null;
    try {
      // the times are sent once the handle is closed, so they go by path in every version
      String path = SftpHelper.combinePath(this.allowBackslashInName, this.remoteDirectory, transferItem.getRemotePath());
      propertyRequest = SftpHelper.createPacket((byte) 9);
      propertyRequest.writeString(path, this.getEncoding());
      ArchiveEntry props = new ArchiveEntry();
      File file = new File(transferItem.getLocalPath());
      props.setFlags(56);
      props.setCtime(file.lastModified());
      // flags 56 send all three times: the access and creation times are the local file's too
      props.setMtime(((java.nio.file.attribute.FileTime) java.nio.file.Files.getAttribute(file.toPath(), "lastAccessTime")).toMillis());
      props.setAtime(((java.nio.file.attribute.FileTime) java.nio.file.Files.getAttribute(file.toPath(), "creationTime")).toMillis());
      props.write(propertyRequest, this.negotiatedVersion);
    } catch (Exception ex) {
      this.onServerStatus(1100, "Failed to set remote file times. (" + BaseException.describe(ex) + ")");
    }
    return propertyRequest;
  }

  /**
   * Runs only when the CheckInterrupt setting is on; with it off an abort request is not turned
   * into an Interrupted error here, though the async loops still read abortRequested directly.
   */
  private void checkInterrupt() {
    if (this.checkInterrupt) {
      synchronized (this.lock) {
        CollectionUtil.waitOn(this.lock, 1);
        if (this.abortRequested) {
          throw new BaseException(301, "Interrupted.");
        }
      }
    }
  }

  /**
   * Adds a slash when normalizeRemotePath is on: "dir" becomes "dir/", while "dir/", ".", "..", an
   * empty string, or any path with the setting off are returned unchanged.
   */
  private String appendSlash(String path) {
    return (!ByteArrays.isEmpty(path) && this.normalizeRemotePath && !path.endsWith("/") && !path.endsWith(".") && !path.endsWith("..")) ? (path + "/") : path;
  }

  /**
   * Asks the server for a path's canonical form with REALPATH and returns the first name of the
   * reply with a trailing separator; status 2 is accepted and turned into error 1106.
   */
  private String canonicalizePath(String path) {
    ByteInput request = SftpHelper.createPacket((byte) 16);
    request.writeString(path, this.getEncoding());
    if (this.realPathControl == 2 || this.realPathControl == 3) {
      request.writeByte((byte) this.realPathControl);
    }
    ByteInput responseData = this.sendPacket(request, (byte) 104, 2, "Canonicalize path");
    if (this.statusCode == 2) {
      String errMessage = "Cannot resolve path \"" + path + "\": path does not exist.";
      throw new BaseException(1106, errMessage);
    }
    int count = responseData.readInt();
    path = responseData.readString(this.getEncoding());
    if (!path.endsWith(AlgorithmNames.PATH_SEPARATOR)) {
      path += AlgorithmNames.PATH_SEPARATOR;
    }
    return path;
  }

  public boolean remoteFileExists() {
    return this.fileExists(this.remoteFile);
  }

  /**
   * Checks a path with STAT: false without a session or on status 2, true on an ATTRS reply, and
   * any other error status throws. Relative names are joined to remoteDirectory first.
   */
  public boolean fileExists(String pathName) {
    if (!this.isSessionActive()) {
      return false;
    }
    if (!pathName.startsWith(SftpHelper.normalizePath(this.allowBackslashInName, SftpClient.rootPath))) {
      pathName = SftpHelper.combinePath(this.allowBackslashInName, this.remoteDirectory, pathName);
    }
    ByteInput request = SftpHelper.createPacket((byte) 17);
    request.writeString(pathName, this.getEncoding());
    if (this.negotiatedVersion >= 4) {
      request.writeInt(0);
    }
    ByteInput ackData = this.sendPacket(request, (byte) 105, 2, "Get file properties");
    if (getMessageType(ackData) == 101) {
      return this.statusCode != 2;
    }
    return getMessageType(ackData) == 105;
  }

  /**
   * Returns the cached attributes, fetching them on first use; action 13 stats RemoteFile in
   * performAction's refresh step.
   */
  public ArchiveEntry getFileAttrs() {
    if (this.fileAttrs == null) {
      if (this.usingChannel) {
        this.fileAttrs = this.channel.getFileAttributes(false);
      } else {
        this.startAction(13);
      }
    }
    return this.fileAttrs;
  }

  public void setFileAttrs(ArchiveEntry newAttrs) {
    this.fileAttrs = newAttrs;
  }

  /**
   * Applies modTime to the local file when it is positive; a failure is reported rather than
   * thrown.
   */
  private void setLocalModTime(String fileName, long modTime, long accessTime, long creationTime) {
    File f = new File(fileName);
    if (modTime > 0L) {
      try {
        f.setLastModified(modTime);
      } catch (Exception ex) {
        this.onServerStatus(1100, "Failed to set last modified time. (file: " + fileName + ")");
      }
    }
  }

  @Override
  public void onWarning(int errorCode, String msg) {
    if (this.listener != null) {
      this.listener.fireWarning(errorCode, msg);
    }
  }

  @Override
  protected void onChannelData(SshChannel channel, ByteInput message) {
    int len = message.readInt();
    // reassemble length-prefixed SFTP packets from the channel data
    while (len > 0) {
      switch (this.parseState) {
        case 0: {
          // Header bytes may be split: 2 bytes now and 2 in the next call leave headerPos at 2
          // between calls.
          int toCopy = Math.min(len, 4 - this.headerPos);
          message.readInto(this.headerBuffer, this.headerPos, toCopy);
          this.headerPos += toCopy;
          len -= toCopy;
          if (this.headerPos < 4) {
            continue;
          }
          this.packetLength = ByteArrays.readInt(this.headerBuffer, 0);
          // A length below 1 cannot hold a type byte; the header position is reset and 1105
          // thrown.
          if (this.packetLength < 1) {
            this.headerPos = 0;
            throw new BaseException(1105, "Received invalid SFTP packet length " + this.packetLength + " from server.");
          }
          this.packetPos = 0;
          this.parseState = 1;
          continue;
        }
        default: {
          int toCopy = Math.min(len, this.packetLength - this.packetPos);
          // A packet larger than the buffer grows it through growPacketBuffer, keeping the bytes
          // copied so far.
          if (this.packetPos + toCopy > this.packetBuffer.length) {
            this.packetBuffer = this.growPacketBuffer(this.packetPos + toCopy);
          }
          message.readInto(this.packetBuffer, this.packetPos, toCopy);
          this.packetPos += toCopy;
          len -= toCopy;
          if (this.packetPos == this.packetLength) {
            ByteInput response = new ByteInput(this.packetBuffer, 0, this.packetLength);
            // The type byte is stepped over so readers start at the request id.
            response.skipByte();
            SftpHelper.addSortedPacket(response, this.responseQueue);
            this.headerPos = 0;
            this.parseState = 0;
            CollectionUtil.notifyWaiters(this.lock);
          }
          continue;
        }
      }
    }
  }

  /**
   * Grows the buffer to the larger of the need and double the current size, capped at the packet
   * length: a 32768-byte buffer needing 40000 for a 100000-byte packet becomes 65536, and needing
   * 70000 later becomes 100000 rather than 131072.
   */
  private byte[] growPacketBuffer(int needed) {
    long size = Math.max((long) needed, (long) this.packetBuffer.length * 2L);
    size = Math.min(size, (long) this.packetLength);
    byte[] grown = new byte[(int) size];
    System.arraycopy(this.packetBuffer, 0, grown, 0, this.packetPos);
    return grown;
  }

  @Override
  public void onServerMessage(String destination, int opCode, String detail, String extra3) {
    if (this.listener != null) {
      this.listener.fireServerMessage(destination, opCode, detail);
    }
  }

  @Override
  protected void onChannelReadyToSend(SshChannel channel) {
    super.onChannelReadyToSend(channel);
    if (!this.authenticated) {
      this.disconnectNow(false, false);
    }
  }

  /**
   * Skips names listed in IgnoreEntries, compared exactly with each item lowercased; kept entries
   * are added to listEntries and reported with fireDirList, during which currentAttrs holds the
   * entry's attributes when called from readDirectory.
   */
  public void addEntry(DirectoryEntry dirEntry) {
    for (int j = 0; j < this.ignoreEntries.length; ++j) {
      if (dirEntry.getFileName().equals(this.ignoreEntries[j].toLowerCase())) {
        return;
      }
    }
    this.listEntries.addElement(dirEntry);
    if (this.listener != null) {
      this.listener.fireDirList(dirEntry.getLongName(), dirEntry.getFileName(), dirEntry.isDirectory(), dirEntry.isSymlink(), dirEntry.getSize(), dirEntry.getTimeText());
    }
  }

  @Override
  public void onError(int errorCode, String msg) {
    if (this.listener != null) {
      this.listener.fireError(errorCode, msg);
    }
  }

  public void onFileComplete(int action, String localPath, String remotePath) {
    if (this.listener != null) {
      this.listener.fireEndTransfer(action, localPath, remotePath);
    }
  }

  @Override
  public void onServerStatus(int errorCode, String msg) {
    this.onFileError(errorCode, msg, "", "");
  }

  public void onFileError(int errorCode, String msg, String localPath, String remotePath) {
    if (this.listener != null) {
      this.listener.fireFileError(errorCode, msg, localPath, remotePath);
    }
  }

  public void onFileDone(int code, String localFile, String remoteFile) {
    if (this.listener != null) {
      this.listener.fireStartTransfer(code, localFile, remoteFile);
    }
  }

  public void onProgress(int direction, String localFile, String remoteFile, long totalBytes, int percentComplete, byte[] bytes, boolean[] doCancel) {
    if (this.listener != null) {
      this.listener.fireTransfer(direction, localFile, remoteFile, totalBytes, percentComplete, bytes, doCancel);
    }
  }

  @Override
  public String getLabel() {
    return "";
  }

  /**
   * Events from an attached channel carry a channel id, which is ignored; they are forwarded to
   * the same listener callbacks the packet-level code fires, and the file-level hooks below do
   * nothing.
   */
  @Override
  public void onStatusEvent(String channelId, int direction, String localFile, String remoteFile, String msg) {
    this.onFileError(direction, localFile, remoteFile, msg);
  }

  @Override
  public void onProgressEvent(String channelId, int direction, String localFile, String remoteFile, String opCode, long totalBytes, int percentComplete, byte[] bytes, boolean[] doCancel) {
    this.onProgress(direction, localFile, remoteFile, totalBytes, percentComplete, bytes, doCancel);
  }

  @Override
  public void onListEvent(String channelId, int direction, String localFile, String remoteFile, String msg, String[] attrs) {
    this.onFileDone(direction, localFile, remoteFile);
  }

  @Override
  public void onFileCompleteEvent(String channelId, int direction, String localFile, String remoteFile, String msg) {
    this.onFileComplete(direction, localFile, remoteFile);
  }

  @Override
  public void onEntryEvent(String channelId, DirectoryEntry dirEntry) {
    this.addEntry(dirEntry);
  }

  @Override
  public void onFileStart(String channelId, int direction, String op, String localFile, String remoteFile, String args) {
  }

  @Override
  public void onFileEnd(String channelId, int direction, String op, String localFile, String remoteFile, String msg) {
  }

  @Override
  public void onFileSkip(String channelId, int direction, String localFile, String remoteFile, String msg, String args) {
  }

  @Override
  public void onFileRetry(String channelId, int direction, String op, String localFile, String remoteFile) {
  }

  @Override
  public void onFileResume(String channelId, int direction, String op, String localFile, String remoteFile) {
  }

  @Override
  public void onFileWarn(String channelId, int direction, String localFile, String remoteFile) {
  }

  @Override
  public void onFileInfo(String channelId, int direction, String localFile, String remoteFile) {
  }

  @Override
  public void onFileHint(String channelId, int direction, String localFile, String remoteFile, String msg) {
  }

  @Override
  public void onFileNote(String channelId, int direction, String op, String localFile, String remoteFile, String msg) {
  }

  @Override
  public void onFileTrace(String channelId, int direction, String localFile, String remoteFile, String msg) {
  }
}
