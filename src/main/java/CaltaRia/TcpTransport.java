/*
 * Holds one TCP connection for the SSH transport and drives it from the caller's thread.
 * setConnected(true) runs resetConnection, startSession and prepareConnection, which opens or
 * reuses the socket with a one-second read timeout; subclasses override these steps and the on*
 * hooks. waitForEvent and processEvents pull bytes into the received buffer and pass them to
 * onDataReceived only when reading is enabled and single-line mode is off; otherwise readLine
 * takes them line by line. Errors given to fireError while data is being handled are held, and
 * rethrown to the waiting caller once the connection is closed. Writes go straight to the socket
 * stream and are flushed at once.
 */
package CaltaRia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * TCP client connection under the SSH transport. It runs in the caller's thread: each wait reads
 * what the socket has (at most one second at a time, failing after the timeout) and hands it to
 * onDataReceived, so replies, channel data and events arrive while the caller waits or polls.
 */
abstract class TcpTransport
{
	/**
	 * EMPTY_BYTES and emptyBytes refer to this same array instance.
	 */
	public static final byte[] NO_BYTES = new byte[0];
	public static final byte[] EMPTY_BYTES = NO_BYTES;
	/**
	 * Carriage return then line feed, which writeLine appends to every line it sends.
	 */
	public static final byte[] LINE_END = {13, 10};
	public static final byte[] emptyBytes = NO_BYTES;
	// the root of remote paths
	public static final String rootPath = "/";

	protected final Object lock = new Object();
	protected final Object connectionLock = new Object();
	protected boolean fipsMode = false;
	protected long idleTimeUnit = 1000L;
	protected Object settings;
	protected boolean gssapiAvailable = true;

	private Socket socket;
	private InputStream input;
	private OutputStream output;
	private String remoteHost = "";
	private int remotePort = 0;
	/**
	 * In seconds; it bounds both the connect and each waitForEvent, and 0 makes both wait without
	 * end.
	 */
	private int timeout = 60;
	private int logLevel = 1;
	/**
	 * When set, incoming bytes stay buffered for readLine instead of going to onDataReceived.
	 */
	private boolean singleLineMode = false;
	/**
	 * Must be true, with single-line mode off, for received bytes to be dispatched.
	 */
	private boolean readEnabled = false;
	private boolean tcpNoDelay = true;
	private boolean tcpKeepAlive = false;
	/**
	 * Size of each read chunk and of the socket's receive buffer.
	 */
	private int bufferSize = 65536;
	/**
	 * Holds the length of the last send only, not a running total.
	 */
	private int bytesWritten = 0;
	private byte[] lineEnd = LINE_END;
	// Bytes read from the socket and not yet handed on
	private ByteArrayBuilder received = new ByteArrayBuilder();
	/**
	 * Set by fireError during a dispatch and consumed by dispatch right after it.
	 */
	private Exception pendingError;
	/**
	 * True only while onDataReceived runs, so fireError knows to hold the error.
	 */
	private boolean dispatching = false;
	private String encoding = "UTF-8";
	// whether a transfer closes the caller's own streams when it ends
	protected boolean shareInput = false;
	protected boolean configured;
	protected boolean channelFlag;
	protected boolean sessionFlag;

	/**
	 * onInit runs from this constructor, before any subclass constructor body, so a subclass's own
	 * field initializers have not run yet when it is called.
	 */
	public TcpTransport(Object owner, Socket socket, Object options)
	{
		this.socket = socket;
		this.settings = options;
		onInit();
	}

	protected void onInit() {}

	/**
	 * Applies "name=value" settings, one a line (name alone reads it), and returns the last value
	 * read. This is how the SSH settings of config(ConfigSetting) are reached from outside. A line
	 * end that closes the text is part of the last value (LocalEOL=\r\n).
	 */
	public String config(String settingLines)
	{
		String result = "";
		// Splits only at a line feed followed by another character, so a trailing line feed stays
		// on the last line; "Timeout=30\nTimeout" gives two settings and returns "30".
		String[] lines = settingLines.split("\n(?=.)");
		for (int i = 0; i < lines.length; i++) {
			result = config(new ConfigSetting(lines[i]));
		}
		return result;
	}

	protected String config(ConfigSetting setting)
	{
		// Only Timeout is handled; any other setting, and setting Timeout, returns an empty
		// string.
		if (setting.is("Timeout")) {
			if (setting.isGet()) {
				return "" + timeout;
			}
			setTimeout(setting.getInt());
		}
		return "";
	}

	/**
	 * Only a String is applied, as setting lines; other objects are ignored.
	 */
	protected void applySettings(Object settings)
	{
		if (settings instanceof String) {
			config((String) settings);
		}
	}

	public void setCallbacks(Object callbacks) {}

	public void setConnected(boolean connected)
	{
		// true runs the full connect chain; false only closes, without calling any connect step.
		if (connected) {
			resetConnection();
		} else {
			closeConnection(false, false);
		}
	}

	protected void resetConnection()
	{
		startSession();
	}

	protected void startSession()
	{
		prepareConnection();
	}

	protected void prepareConnection()
	{
		try {
			// An open socket passed to the constructor is reused; only its options and streams are
			// set here.
			if (socket == null || socket.isClosed()) {
				socket = new Socket();
				// The connect waits timeout seconds: a timeout of 60 gives 60000 ms.
				socket.connect(new InetSocketAddress(remoteHost, remotePort), timeout * 1000);
			}
			socket.setTcpNoDelay(tcpNoDelay);
			socket.setKeepAlive(tcpKeepAlive);
			socket.setReceiveBufferSize(bufferSize);
			// A one-second read timeout lets waitForEvent check its deadline and call onTick
			// between reads.
			socket.setSoTimeout(1000);
			input = socket.getInputStream();
			output = socket.getOutputStream();
			// Leftover bytes from an earlier connection are dropped.
			received.clear();
		} catch (Exception e) {
			// The socket is closed before the error is thrown, so a failed attempt leaves
			// isConnected false; onConnected fires only on success.
			closeSocket();
			throw new BaseException(e, 1001, "Cannot connect to " + remoteHost + ":" + remotePort + ": " + e.getMessage());
		}
		onConnected(0, "Connected to " + remoteHost + ":" + remotePort + ".");
	}

	protected void afterConnect() {}

	protected void configureSocket(boolean noDelay, boolean keepAlive) {}

	protected void setSynchronous(boolean synchronous) {}

	public void closeTransport()
	{
		closeConnection(false, false);
	}

	public void closeConnection(boolean graceful, boolean notify)
	{
		// Only a connected transport is closed and reported through onDisconnected, so repeated
		// calls notify once.
		if (isConnected()) {
			closeSocket();
			onDisconnected(0, "Disconnected.");
		}
	}

	private void closeSocket()
	{
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {}
		// The streams are cleared even when close throws, which is what turns isConnected false.
		socket = null;
		input = null;
		output = null;
	}

	public boolean isConnected()
	{
		// input is set only by prepareConnection, so a socket handed in at construction counts as
		// connected only after that has run.
		return socket != null && input != null && !socket.isClosed();
	}

	/**
	 * Waits for the next data from the server and hands it on. An error raised while the data was
	 * handled closes the connection and is thrown here, to the waiting caller.
	 */
	public void waitForEvent()
	{
		if (!isConnected()) {
			return;
		}
		// Long arithmetic keeps timeout times 1000 from overflowing an int when the timeout is
		// large.
		long deadline = System.currentTimeMillis() + timeout * 1000L;
		// If the server closes the stream, the loop ends without an error.
		while (isConnected()) {
			// Everything buffered goes out as one dispatch, and then the wait ends.
			if (readEnabled && !singleLineMode && received.size() > 0) {
				byte[] data = received.toByteArray();
				received.clear();
				dispatch(data);
				return;
			}
			// After a second with nothing, onTick runs and the deadline is checked; with a
			// 60-second timeout, about sixty empty reads pass before the throw.
			if (!readSocket()) {
				onTick(0);
				if (timeout > 0 && System.currentTimeMillis() > deadline) {
					throw new BaseException(1001, "Timeout: no data from the server within " + timeout + " seconds.");
				}
			} else if (singleLineMode || !readEnabled) {
				// In single-line mode or with reading disabled, the bytes stay buffered for
				// readLine; otherwise the loop comes round again and dispatches them.
				return;
			}
		}
	}

	public void pollIncoming()
	{
		waitForEvent();
	}

	private void dispatch(byte[] data)
	{
		// A stale error from an earlier round is cleared, so only errors raised during this
		// dispatch are rethrown.
		pendingError = null;
		dispatching = true;
		try {
			// The finally resets the flag even when the handler throws, so later fireError calls
			// are not held.
			onDataReceived(data, true);
		} finally {
			dispatching = false;
		}
		if (pendingError != null) {
			Exception error = pendingError;
			pendingError = null;
			// The connection is closed before the error is thrown; an error that is not a
			// BaseException is wrapped in one.
			closeConnection(false, false);
			throw error instanceof BaseException ? (BaseException) error : new BaseException(error);
		}
	}

	// true when bytes arrived; false after a second with nothing
	private boolean readSocket()
	{
		// A fresh chunk is made on each call, sized by bufferSize at that moment.
		byte[] chunk = new byte[bufferSize];
		try {
			int count = input.read(chunk);
			// A negative count means end of stream: the server has closed, so the transport closes
			// too.
			if (count < 0) {
				closeConnection(false, false);
				return false;
			}
			received.append(chunk, 0, count);
			return true;
		} catch (SocketTimeoutException e) {
			return false;
		} catch (Exception e) {
			closeConnection(false, false);
			return false;
		}
	}

	public String readLine(int maxLength)
	{
		// Bytes stay in received between rounds here only in single-line mode or with reading
		// disabled; otherwise waitForEvent dispatches and clears them.
		while (true) {
			byte[] data = received.toByteArray();
			// ISO-8859-1 maps each byte to one char. Example: with "OK\r\nX" buffered, the call
			// returns "OK" and keeps "X" buffered.
			for (int i = 0; i < data.length && i < maxLength; i++) {
				if (data[i] == 10) {
					received.clear();
					received.append(data, i + 1, data.length - i - 1);
					int end = i > 0 && data[i - 1] == 13 ? i - 1 : i;
					return new String(data, 0, end, StandardCharsets.ISO_8859_1);
				}
			}
			// With no line feed within maxLength bytes, the first maxLength bytes come back as a
			// line once that many are buffered.
			if (data.length >= maxLength) {
				received.clear();
				received.append(data, maxLength, data.length - maxLength);
				return new String(data, 0, maxLength, StandardCharsets.ISO_8859_1);
			}
			// A closed connection with no full line left is an error rather than an endless wait.
			if (!isConnected()) {
				throw new BaseException(1001, "Remote end disconnected while reading a line.");
			}
			waitForEvent();
		}
	}

	public void writeLine(String line)
	{
		// Characters outside ISO-8859-1 become the charset's replacement byte; the text and CR LF
		// go out in one write.
		byte[] text = line.getBytes(StandardCharsets.ISO_8859_1);
		byte[] data = new byte[text.length + LINE_END.length];
		System.arraycopy(text, 0, data, 0, text.length);
		System.arraycopy(LINE_END, 0, data, text.length, LINE_END.length);
		sendAll(data, 1);
	}

	public void sendAll(byte[] data, int flags)
	{
		sendBytes(data, 0, data.length, flags);
	}

	public void sendBytes(byte[] data, int offset, int length, int flags)
	{
		// Each call writes and flushes at once; any failure, including a write with no open
		// stream, becomes BaseException 1000.
		try {
			output.write(data, offset, length);
			output.flush();
			bytesWritten = length;
		} catch (Exception e) {
			throw new BaseException(e, 1000, "Cannot send data: " + e.getMessage());
		}
	}

	public void writeBytes(byte[] data, int offset, int length)
	{
		sendBytes(data, offset, length, 0);
	}

	public int getBytesWritten()
	{
		return bytesWritten;
	}

	void flushOutput()
	{
		try {
			if (output != null) {
				output.flush();
			}
		} catch (Exception e) {}
	}

	public void fireError(Exception e)
	{
		// Errors are held only during a dispatch, for dispatch to close the connection and rethrow
		// them; onError runs either way.
		if (dispatching) {
			pendingError = e;
		}
		onError(BaseException.codeOf(e), BaseException.messageOf(e));
	}

	public void reportError(int code, String message)
	{
		onError(code, message);
	}

	public void writeLog(int level, String message, String category)
	{
		// category is passed as onAuthMessage's origin argument.
		onAuthMessage(level, category, message);
	}

	void onTick(int tick) {}

	public void onDataReceived(byte[] data, boolean lastChunk) {}

	public void onConnected(int code, String description) {}

	public void onDisconnected(int code, String description) {}

	public void onWritable() {}

	public void onError(int code, String message) {}

	public void onWarning(int code, String message) {}

	public void onServerStatus(int code, String message) {}

	public void onServerMessage(String address, int port, String name, String message) {}

	public void onAuthMessage(int level, String origin, String message) {}

	public void resetOnClose() {}

	public void reset()
	{
		closeConnection(false, false);
	}

	public String getRemoteHost()
	{
		return remoteHost;
	}

	public void setRemoteHost(String remoteHost)
	{
		this.remoteHost = remoteHost;
	}

	public String getRemoteHostIp()
	{
		// Gives empty text when no socket is held.
		return socket != null ? socket.getInetAddress().getHostAddress() : "";
	}

	public int getRemotePort()
	{
		return remotePort;
	}

	public void setRemotePort(int remotePort)
	{
		this.remotePort = remotePort;
	}

	protected void setDefaultPort(int port)
	{
		remotePort = port;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public int getLogLevel()
	{
		return logLevel;
	}

	public void setLogLevel(int logLevel)
	{
		this.logLevel = logLevel;
	}

	public boolean isMaskSensitiveData()
	{
		return true;
	}

	public boolean isSingleLineMode()
	{
		return singleLineMode;
	}

	public void setSingleLineMode(boolean singleLineMode)
	{
		this.singleLineMode = singleLineMode;
	}

	public void setLineEnd(byte[] lineEnd)
	{
		this.lineEnd = lineEnd;
	}

	public void setReadEnabled(boolean readEnabled)
	{
		this.readEnabled = readEnabled;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setTcpNoDelay(boolean tcpNoDelay)
	{
		this.tcpNoDelay = tcpNoDelay;
	}

	public void setTcpKeepAlive(boolean tcpKeepAlive)
	{
		this.tcpKeepAlive = tcpKeepAlive;
	}

	public String getCharset()
	{
		return encoding;
	}

	public String getEncoding()
	{
		return encoding;
	}

	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	public void setConfigured(boolean configured)
	{
		this.configured = configured;
	}

	public void setChannelFlag(boolean channelFlag)
	{
		this.channelFlag = channelFlag;
	}

	public void setSessionFlag(boolean sessionFlag)
	{
		this.sessionFlag = sessionFlag;
	}

	/**
	 * Hands on what the server has sent so far, waiting at most a millisecond for it, so a caller
	 * may loop on it until what it waits for has come.
	 */
	public void processEvents()
	{
		if (!isConnected()) {
			return;
		}
		// Only an empty buffer triggers a read, with a 1 ms timeout so the call barely blocks.
		if (received.size() == 0) {
			try {
				socket.setSoTimeout(1);
				readSocket();
				// The read may have closed the socket, so it is checked before the one-second
				// timeout is restored.
				if (socket != null) {
					socket.setSoTimeout(1000);
				}
			} catch (Exception e) {
				closeConnection(false, false);
			}
		}
		// Same dispatch rule as waitForEvent: reading enabled, single-line mode off, and bytes
		// buffered.
		if (isConnected() && readEnabled && !singleLineMode && received.size() > 0) {
			byte[] data = received.toByteArray();
			received.clear();
			dispatch(data);
		}
	}

	// events are handled on the caller's thread
	public Thread getEventThread()
	{
		return Thread.currentThread();
	}

	public void waitForIdle()
	{
		processEvents();
	}

	public void resetStatus()
	{
		pendingError = null;
	}

	void clearTransfers2()
	{
		flushOutput();
	}

	void disconnectSession()
	{
		closeConnection(true, true);
	}

	public void disconnectNow(boolean graceful, boolean notify)
	{
		closeConnection(graceful, notify);
	}

	public String getServicePrincipal()
	{
		return null;
	}

	public byte[] toBytes(String text)
	{
		// Always UTF-8.
		return text.getBytes(StandardCharsets.UTF_8);
	}

	public String encodeString(byte[] data)
	{
		return new String(data, StandardCharsets.UTF_8);
	}

	public int compareStrings(String first, String second)
	{
		// Compares ignoring case: "abc" and "ABC" give 0.
		return first.compareToIgnoreCase(second);
	}
}
