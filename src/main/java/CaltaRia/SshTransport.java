/*
 * Implements the SSH binary packet layer and connection protocol on top of a TCP transport. It
 * covers the version exchange, algorithm negotiation, Diffie-Hellman key derivation, packet
 * framing with padding, MAC, encryption and zlib compression, and channel multiplexing with
 * flow-control windows. Outgoing packets go through writePacket, which lets one sender at a time
 * through the sending flag and holds ordinary traffic until kexState reaches 4 and no re-key is
 * running. Incoming bytes arrive in onDataReceived, a resumable state machine that assembles,
 * decrypts and verifies one packet at a time and hands it to handlePacket; packets it returns
 * false for are queued in pendingPackets for readPacket and waitForPacket. Subclasses supply key
 * activation, exchange-hash inputs, algorithm choice and channel callbacks, and startSession runs
 * the setup order: reset, version lines, then key exchange.
 */
package CaltaRia;

import java.math.BigInteger;
import java.net.Socket;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Hashtable;
import java.util.Vector;

abstract class SshTransport extends TcpTransport {

	/**
	 * Written once, ahead of the first compressed output after compression is switched on;
	 * compressHeaderWritten records whether it has gone out, and the receiving side checks the
	 * matching two bytes once through decompressHeaderChecked.
	 */
	private static final byte[] zlibHeader = {120, -100};

	// Packets that were not consumed by handlePacket, waiting for readPacket
	private Vector pendingPackets = new Vector();
	/**
	 * When true, a remote identification line that matches no entry of versionPattern aborts
	 * exchangeVersions; when false the error is only reported through fireError and the handshake
	 * goes on.
	 */
	protected boolean failOnBadVersion = true;
	/**
	 * Local identification line, sent first in exchangeVersions; setSshVersion only accepts
	 * strings that match versionPattern.
	 */
	protected String sshVersion = null;
	public String kexAlgorithmDummy;
	/**
	 * Algorithms picked by readKexInit; kexAlgorithm selects the fixed group in generateDhKey and
	 * the hash layout in computeExchangeHash.
	 */
	protected String kexAlgorithm = "";
	protected String hostKeyAlgorithm = "";

	/**
	 * Open channels keyed by the decimal string of the local channel id, as built by createChannel
	 * and acceptChannelOpen.
	 */
	protected Hashtable channels = new Hashtable();
	/**
	 * Where the search for a free channel id starts; ids wrap modulo maxChannelCount.
	 */
	protected int nextChannelId = 0;
	/**
	 * Local receive window granted to channels opened from this side and the level adjustWindow
	 * refills to; together with maxPacketSize it also sets the incoming packet length limit in
	 * checkPacketLength.
	 */
	private int initialWindowSize = 1048576;
	private int maxPacketSize = 32768;
	// 4 means key exchange is complete
	protected int kexState = 0;
	/**
	 * When true, the NEWKEYS handler also activates the outgoing keys right after the incoming
	 * ones.
	 */
	protected boolean initialKexPending = false;
	/**
	 * Set by readKexInit when the peer announced a guessed first key exchange packet whose guess
	 * does not match the negotiated kex or host key algorithm.
	 */
	protected boolean kexGuessWrong = false;

	/**
	 * Bytes moved in either direction after key exchange before a re-key starts; 1073741824 is
	 * 2^30. Zero turns threshold re-keying off, because onDataReceived only re-keys while the
	 * threshold is above zero.
	 */
	private long rekeyThreshold = 1073741824L;
	/**
	 * Sum of incoming packet lengths and outgoing frame sizes since the last NEWKEYS; it only
	 * grows while kexState is 4.
	 */
	private long bytesSinceRekey = 0L;
	private boolean debugLogging = false;
	private boolean puttyCompatible = true;
	private boolean openSshCompatible = true;
	private String[] kexAlgorithms = SshAlgorithms.DEFAULT_KEX_ALGORITHMS;
	private String[] hostKeyAlgorithms = SshAlgorithms.DEFAULT_HOST_KEY_ALGORITHMS;
	private String[] cipherAlgorithms = SshAlgorithms.DEFAULT_CIPHERS;
	private String[] macAlgorithms = SshAlgorithms.DEFAULT_MACS;
	private String[] compressionAlgorithms = SshAlgorithms.DEFAULT_COMPRESSION;
	/**
	 * Own host key used by writeSignature and getPublicKeyBlob; setHostKey only accepts keys that
	 * carry a private part.
	 */
	private HostKey localKey = null;
	protected BigInteger dhPrime = null;
	protected BigInteger dhGenerator = null;
	protected BigInteger dhPrivate = null;
	protected BigInteger dhSharedSecret = null;
	protected BigInteger dhClientPublic = null;
	protected BigInteger dhServerPublic = null;
	protected BigInteger dhExtra = null;
	/**
	 * Group exchange sizes written into the exchange hash; with fixedGroupSize only groupSize is
	 * included.
	 */
	protected int groupSize = 0;
	protected int minGroupSize = 1024;
	protected int maxGroupSize = 8192;
	protected boolean fixedGroupSize = false;
	/**
	 * Digest picked together with the key exchange; it hashes both the exchange hash and every key
	 * in deriveKey.
	 */
	protected HashAlgorithm exchangeHashDigest = null;
	protected byte[] exchangeHash = null;
	/**
	 * First exchange hash of the connection, kept across re-keys because computeExchangeHash only
	 * fills it while it is null.
	 */
	protected byte[] sessionId = null;
	protected String localIdent = "";
	protected String remoteIdent = "";
	/**
	 * KEXINIT payloads of both sides, kept so they can be hashed into the exchange hash.
	 */
	protected byte[] localKexInit = null;
	protected byte[] remoteKexInit = null;
	protected byte[] hostKeyBlob = null;
	/**
	 * True while one thread owns the send path in writePacket; other senders wait until it is
	 * cleared and the lock is notified.
	 */
	private boolean sending = false;
	/**
	 * True while waitForPacket is looking for a reply; flushOutput waits for it to drop.
	 */
	private boolean awaitingReply = false;
	protected boolean flushing = false;
	protected String clientCipherName = null;
	protected byte[] clientEncKey = null;
	protected byte[] clientIv = null;
	protected String clientMacName = null;
	protected byte[] clientMacKey = null;
	/**
	 * Counter or nonce for each direction: the encrypting path passes inNonce and the decrypting
	 * path outNonce, both set by createCipher; null means processCtr calls the cipher directly.
	 */
	protected byte[] outNonce = null;
	protected byte[] inNonce = null;
	public String clientCompressionName = null;
	protected String serverCipherName = null;
	protected byte[] serverEncKey = null;
	protected byte[] serverIv = null;
	protected String serverMacName = null;
	protected byte[] serverMacKey = null;
	protected KeyExchangeParams ecdsaKey = null;
	/**
	 * Raw ECDH public values of both sides, written as strings into the exchange hash.
	 */
	protected byte[] ecServerPublic = NO_BYTES;
	protected byte[] ecClientPublic = NO_BYTES;
	public String serverCompressionName = null;
	private CipherEngine encryptCipher = null;
	/**
	 * Cipher block size used for padding in writePacket and for header reads; startSession sets
	 * both to 8 so the unencrypted handshake packets are still framed in 8-byte steps.
	 */
	private int encryptBlockSize = 0;
	private CipherEngine decryptCipher = null;
	private int decryptBlockSize = 0;
	/**
	 * Holds the packet being assembled; replaced by a larger array when a packet does not fit, and
	 * by an exactly sized one for encrypt-then-MAC packets.
	 */
	private byte[] inBuffer = new byte[65536];
	/**
	 * Kept between calls so one packet can arrive split across any number of reads.
	 */
	private int readState = 0;
	private int inPacketLength = 0;
	/**
	 * Bytes of the current packet already copied into inBuffer, and how many of those are
	 * decrypted; inDecrypted never passes inRead.
	 */
	private int inRead = 0;
	private int inDecrypted = 0;
	private MacEngine outMac = null;
	private MacEngine inMac = null;
	/**
	 * Encrypt-then-MAC flags: the length field stays in clear text and the MAC covers the
	 * ciphertext.
	 */
	private boolean outEtm = false;
	private boolean inEtm = false;
	/**
	 * MAC lengths in bytes, 0 when no MAC is negotiated.
	 */
	private int outMacLength = 0;
	private int inMacLength = 0;
	/**
	 * MAC bytes received after the current packet, filled up to inMacLength with inMacIndex as the
	 * write position.
	 */
	private byte[] inMacReceived = NO_BYTES;
	private int inMacIndex = 0;
	/**
	 * Packet sequence numbers hashed into every MAC; both restart at 0 in startSession and are not
	 * reset by key exchange.
	 */
	private int outSequence = 0;
	private int inSequence = 0;
	private ZlibCompressor compressor = null;
	/**
	 * Scratch output for the compressor, grown in 64 KiB steps when a packet compresses to more
	 * than fits.
	 */
	private byte[] compressBuffer = NO_BYTES;
	private boolean compressHeaderWritten = false;
	private ZlibDecompressor decompressor = null;
	private byte[] decompressBuffer = NO_BYTES;
	private boolean decompressHeaderChecked = false;
	/**
	 * When true, verifySignature treats the whole signature as the raw blob instead of reading an
	 * algorithm name and a string from it.
	 */
	private boolean expectRawSignature = false;
	/**
	 * Passed to CipherInfo.macKeyLength when the MAC keys are sized in deriveKeys.
	 */
	private boolean bugCompatibleHmac = false;
	/**
	 * True from a threshold-triggered KEXINIT until the peer's KEXINIT arrives; while set,
	 * writePacket holds ordinary packets and handlePacket rejects every message but KEXINIT.
	 */
	protected boolean rekeyInProgress = false;
	/**
	 * Cleared by startSession; gates accepting incoming channel opens and switching on delayed
	 * compression.
	 */
	protected boolean authenticated = false;
	/**
	 * When true, closeChannel sends EOF before closing.
	 */
	private boolean sendEofBeforeClose = true;
	/**
	 * When true, channel messages naming an unknown channel id are dropped by findChannel instead
	 * of raising error 1023.
	 */
	private boolean ignoreInvalidPackets = false;
	/**
	 * Seconds between keep-alive requests, 0 disables them; keepAliveCountMax is how many requests
	 * go out with no incoming packet before the connection is closed.
	 */
	private int keepAliveInterval = 0;
	private int keepAliveCountMax = 5;
	/**
	 * Deadline for the next keep-alive; pushed forward by every incoming packet in handlePacket.
	 */
	protected long nextKeepAliveTime = 0L;
	protected int keepAliveCount = 0;
	private boolean sendingKeepAlive = false;
	/**
	 * Upper bound of local channel ids; free ids are searched modulo this value.
	 */
	private int maxChannelCount = 1024;
	/**
	 * Idle timeout given to channels the peer opens; 0 means none.
	 */
	private int defaultChannelIdleTimeout = 0;
	private boolean logChannelData = true;
	private boolean logSftpFileData = false;
	/**
	 * 1 logs info lines, 2 adds packet types and algorithm lists, 3 adds packet hex dumps.
	 */
	private int logLevel = 1;
	// Bytes that could not be written without blocking
	private ByteArrayBuilder pendingOutput = new ByteArrayBuilder();
	// Bytes received before delayed compression was switched on
	private ByteArrayBuilder delayedInput = new ByteArrayBuilder();
	/**
	 * Comma-separated wildcard patterns that identification lines must match, checked by
	 * matchesAny.
	 */
	private String versionPattern = "*SSH-1.99-*,*SSH-2.0-*";

	/**
	 * Splits patterns at commas and returns true on the first wildcard match, false when none
	 * matches; for example SSH-2.0-x matches *SSH-2.0-* from the default list.
	 */
	public static boolean matchesAny(String value, String patterns) {
		String[] list = Util.splitList(patterns, ",", true);
		for (int i = 0; i < list.length; i++) {
			if (WildcardMatcher.matches(value, list[i])) {
				return true;
			}
		}
		return false;
	}

	public SshTransport(Object owner, Object options) {
		this(owner, null, options);
	}

	/**
	 * Both constructors reset every field to its default and only then call the initialize hook,
	 * so an override of initialize sees a fully reset object.
	 */
	public SshTransport(Object owner, Socket socket, Object options) {
		super(owner, socket, options);
		resetState();
		initialize();
	}

	/**
	 * Puts the connection back to its defaults, including socket options: no-delay on, buffer
	 * 65536, timeout 60. logChannelData, logSftpFileData and versionPattern are not touched here
	 * and keep their current values.
	 */
	private void resetState() {
		pendingPackets = new Vector();
		failOnBadVersion = true;
		sshVersion = null;
		kexAlgorithm = "";
		hostKeyAlgorithm = "";
		channels = new Hashtable();
		nextChannelId = 0;
		initialWindowSize = 1048576;
		maxPacketSize = 32768;
		kexState = 0;
		initialKexPending = false;
		kexGuessWrong = false;
		rekeyThreshold = 1073741824L;
		bytesSinceRekey = 0L;
		debugLogging = false;
		puttyCompatible = true;
		openSshCompatible = true;
		kexAlgorithms = SshAlgorithms.DEFAULT_KEX_ALGORITHMS;
		hostKeyAlgorithms = SshAlgorithms.DEFAULT_HOST_KEY_ALGORITHMS;
		cipherAlgorithms = SshAlgorithms.DEFAULT_CIPHERS;
		macAlgorithms = SshAlgorithms.DEFAULT_MACS;
		compressionAlgorithms = SshAlgorithms.DEFAULT_COMPRESSION;
		localKey = null;
		dhPrime = null;
		dhGenerator = null;
		dhPrivate = null;
		dhSharedSecret = null;
		dhClientPublic = null;
		dhServerPublic = null;
		dhExtra = null;
		groupSize = 0;
		minGroupSize = 1024;
		maxGroupSize = 8192;
		fixedGroupSize = false;
		exchangeHashDigest = null;
		exchangeHash = null;
		sessionId = null;
		localIdent = "";
		remoteIdent = "";
		localKexInit = null;
		remoteKexInit = null;
		hostKeyBlob = null;
		sending = false;
		awaitingReply = false;
		flushing = false;
		clientCipherName = null;
		clientEncKey = null;
		clientIv = null;
		clientMacName = null;
		clientMacKey = null;
		outNonce = null;
		inNonce = null;
		clientCompressionName = null;
		serverCipherName = null;
		serverEncKey = null;
		serverIv = null;
		ecServerPublic = NO_BYTES;
		ecClientPublic = NO_BYTES;
		serverMacName = null;
		serverMacKey = null;
		serverCompressionName = null;
		encryptCipher = null;
		encryptBlockSize = 0;
		decryptCipher = null;
		decryptBlockSize = 0;
		inBuffer = new byte[65536];
		readState = 0;
		inPacketLength = 0;
		inRead = 0;
		inDecrypted = 0;
		outMac = null;
		inMac = null;
		outEtm = false;
		inEtm = false;
		outMacLength = 0;
		inMacLength = 0;
		inMacReceived = NO_BYTES;
		inMacIndex = 0;
		outSequence = 0;
		inSequence = 0;
		compressor = null;
		compressBuffer = NO_BYTES;
		compressHeaderWritten = false;
		decompressor = null;
		decompressBuffer = NO_BYTES;
		decompressHeaderChecked = false;
		expectRawSignature = false;
		bugCompatibleHmac = false;
		rekeyInProgress = false;
		sendEofBeforeClose = true;
		ignoreInvalidPackets = false;
		setTcpKeepAlive(false);
		setBufferSize(65536);
		// Reading stays off until startKeyExchange turns it on after sending KEXINIT.
		setReadEnabled(false);
		setTcpNoDelay(true);
		setTimeout(60);
		nextKeepAliveTime = 0L;
		keepAliveInterval = 0;
		keepAliveCountMax = 5;
		keepAliveCount = 0;
		sendingKeepAlive = false;
		maxChannelCount = 1024;
		defaultChannelIdleTimeout = 0;
		logLevel = 1;
		authenticated = false;
	}

	public int getKeepAliveInterval() {
		return keepAliveInterval;
	}

	public int getKeepAliveCountMax() {
		return keepAliveCountMax;
	}

	public String getSshHost() {
		return getRemoteHost();
	}

	public int getSshPort() {
		return getRemotePort();
	}

	@Override
	public int getLogLevel() {
		return logLevel;
	}

	public boolean isLogSftpFileData() {
		return logSftpFileData;
	}

	public String getCompressionAlgorithms() {
		// Lists are stored as arrays and joined with commas for the string forms used by config.
		return Util.join(",", compressionAlgorithms);
	}

	public String getEncryptionAlgorithms() {
		return Util.join(",", cipherAlgorithms);
	}

	public String getKeyExchangeAlgorithms() {
		return Util.join(",", kexAlgorithms);
	}

	public String getMacAlgorithms() {
		return Util.join(",", macAlgorithms);
	}

	public String getPublicKeyAlgorithms() {
		return Util.join(",", hostKeyAlgorithms);
	}

	public String[] getPublicKeyAlgorithmList() {
		// Returns the stored array itself, so changes to its elements change the list.
		return hostKeyAlgorithms;
	}

	public HostKey getHostKey() {
		return localKey;
	}

	public String getSshVersion() {
		return sshVersion;
	}

	public Hashtable getChannels() {
		// Returns the live table, so changes made by the caller affect channel lookups.
		return channels;
	}

	public int getMaxPacketSize() {
		return maxPacketSize;
	}

	public int getMaxWindowSize() {
		return initialWindowSize;
	}

	public boolean isOpenSshCompatible() {
		return openSshCompatible;
	}

	public boolean isSending() {
		return sending;
	}

	public int getMaxChannelCount() {
		return maxChannelCount;
	}

	public int getDefaultChannelIdleTimeout() {
		return defaultChannelIdleTimeout;
	}

	public void setKeepAliveInterval(int keepAliveInterval) {
		this.keepAliveInterval = keepAliveInterval;
	}

	public void setSshHost(String host) {
		setRemoteHost(host);
	}

	public void setSshPort(int port) {
		setRemotePort(port);
	}

	@Override
	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}

	public void setLogChannelData(boolean logChannelData) {
		this.logChannelData = logChannelData;
	}

	public void setCompressionAlgorithms(String algorithms) {
		// Each string setter splits at commas and goes through the list setter, which filters the
		// names through SshAlgorithms before storing them.
		setCompressionAlgorithmList(Util.splitList(algorithms, ",", true));
	}

	public void setEncryptionAlgorithms(String algorithms) {
		setEncryptionAlgorithmList(Util.splitList(algorithms, ",", true));
	}

	public void setKeyExchangeAlgorithms(String algorithms) {
		setKeyExchangeAlgorithmList(Util.splitList(algorithms, ",", true));
	}

	public void setMacAlgorithms(String algorithms) {
		setMacAlgorithmList(Util.splitList(algorithms, ",", true));
	}

	public void setPublicKeyAlgorithms(String algorithms) {
		setPublicKeyAlgorithmList(Util.splitList(algorithms, ",", true));
	}

	public void setCompressionAlgorithmList(String[] algorithms) {
		compressionAlgorithms = SshAlgorithms.filterCompression(algorithms);
	}

	public void setEncryptionAlgorithmList(String[] algorithms) {
		cipherAlgorithms = SshAlgorithms.filterCiphers(algorithms);
	}

	public void setKeyExchangeAlgorithmList(String[] algorithms) {
		kexAlgorithms = SshAlgorithms.filterKex(algorithms);
	}

	public void setMacAlgorithmList(String[] algorithms) {
		macAlgorithms = SshAlgorithms.filterMacs(algorithms);
	}

	public void setPublicKeyAlgorithmList(String[] algorithms) {
		hostKeyAlgorithms = SshAlgorithms.filterHostKeys(algorithms);
	}

	public void setHostKey(HostKey localKey) {
		// A null key clears the local host key; a key without a private part is refused with 223
		// because it could not sign.
		if (localKey != null && !localKey.hasPrivateKey()) {
			throw new SshException(223, "SSHCert must have a private key.");
		}
		this.localKey = localKey;
	}

	public void setSshVersion(String version) {
		// Checked against the same wildcard list as the peer's line, so a custom local string must
		// match versionPattern too.
		if (!matchesAny(version, versionPattern)) {
			String message = "Unrecognized remote SSH version string format: " + version;
			throw new SshException(1002, message);
		}
		sshVersion = version;
	}

	public boolean isRekeyInProgress() {
		return rekeyInProgress;
	}

	@Override
	public void reset() {
		// Clears the base transport first, then this layer's state.
		super.reset();
		resetState();
	}

	@Override
	void onTick(int i) throws SshException {
		super.onTick(i);
		if (isKexComplete() && isConnected()) {
			if (getKeepAliveInterval() > 0) {
				synchronized (lock) {
					checkKeepAlive();
				}
			}
			synchronized (lock) {
				ItemIterator keys = Compat.keys(channels);
				// Expired channels are collected first and closed after the scan, so no channel is
				// closed while the table is being iterated.
				Vector expired = new Vector();
				long now = System.currentTimeMillis();
				while (keys.hasNext()) {
					SshChannel channel = (SshChannel) Compat.get(channels, keys.next());
					// A channel expires when it has a positive idle timeout, a deadline has been
					// set, and the current time is past it; deadlines are refreshed by data in
					// either direction.
					if (channel != null && channel.getIdleTimeout() > 0 && channel.getIdleDeadline() > 0L
							&& now > channel.getIdleDeadline()) {
						expired.add(channel);
					}
				}
				for (int index = 0; index < expired.size(); index++) {
					try {
						closeChannel((SshChannel) expired.get(index));
					} catch (SshException e) {
						// A failure to close one channel is reported and does not stop the others.
						fireError(e);
					}
				}
			}
		}
	}

	public void sendKeepAlive(boolean wantReply) {
		// Global request with want-reply set; any incoming packet, the reply included, resets
		// keepAliveCount in handlePacket.
		ByteInput packet = createPacket((byte) 80);
		packet.writeString("keepalive@openssh.com");
		packet.writeBoolean(wantReply);
		sendPacket(packet);
	}

	private void checkKeepAlive() {
		// Fires at most once per interval and does not re-enter itself. Example with the default
		// limit 5: requests go out on five intervals with no incoming packet; on the sixth
		// keepAliveCount becomes 6, passes the limit and the connection is closed.
		if (!sendingKeepAlive && System.currentTimeMillis() > nextKeepAliveTime) {
			nextKeepAliveTime = System.currentTimeMillis() + getKeepAliveInterval() * 1000;
			sendingKeepAlive = true;
			keepAliveCount++;
			try {
				if (getKeepAliveCountMax() > 0 && keepAliveCount > getKeepAliveCountMax()) {
					reportError(1039, "SSH keep alive limit reached.");
					closeConnection(false, false);
				} else {
					sendKeepAlive(true);
				}
			} catch (Exception e) {
				// Send failures are reported, not thrown, because this runs from the timer tick.
				reportError(SshException.codeOf(e), SshException.messageOf(e));
			} finally {
				sendingKeepAlive = false;
			}
		}
	}

	@Override
	protected String config(ConfigSetting setting) throws SshException {
		// X is the local Diffie-Hellman private value in hex; setting it recomputes the local
		// public value through setDhPrivate, which needs the group to be set first.
		if (setting.is("X")) {
			if (setting.isGet()) {
				return getDhPrivateHex();
			}
			setDhPrivateHex(setting.getValue());
		} else if (setting.is("SendLocalKeysAfterRemoteKeys")) {
			if (setting.isGet()) {
				return "" + isSendLocalKeysAfterRemoteKeys();
			}
			setSendLocalKeysAfterRemoteKeys(setting.getBoolean());
		} else if (setting.is("FailOnBadSSHVersion")) {
			if (setting.isGet()) {
				return "" + failOnBadVersion;
			}
			failOnBadVersion = setting.getBoolean();
		} else if (setting.is("SSHVersion")) {
			if (setting.isGet()) {
				return getSshVersion();
			}
			setSshVersion(setting.getValue());
		} else if (setting.is("KeyRenegotiationThreshold")) {
			if (setting.isGet()) {
				return "" + getKeyRenegotiationThreshold();
			}
			setKeyRenegotiationThreshold(setting.getLong());
		} else if (setting.is("MaxWindowSize")) {
			if (setting.isGet()) {
				return "" + initialWindowSize;
			}
			initialWindowSize = setting.getInt();
		} else if (setting.is("MaxPacketSize")) {
			if (setting.isGet()) {
				return "" + maxPacketSize;
			}
			maxPacketSize = setting.getInt();
		} else if (setting.is("SSHKeyRenegotiate") && setting.isGet()) {
			startKeyExchange();
		} else if (setting.is("SSHEncryptionAlgorithms")) {
			if (setting.isGet()) {
				return getEncryptionAlgorithms();
			}
			setEncryptionAlgorithms(setting.getValue());
		} else if (setting.is("SSHMacAlgorithms")) {
			if (setting.isGet()) {
				return getMacAlgorithms();
			}
			setMacAlgorithms(setting.getValue());
		} else if (setting.is("SSHCompressionAlgorithms")) {
			if (setting.isGet()) {
				return getCompressionAlgorithms();
			}
			setCompressionAlgorithms(setting.getValue());
		} else if (setting.is("SSHKeyExchangeAlgorithms")) {
			if (setting.isGet()) {
				return getKeyExchangeAlgorithms();
			}
			setKeyExchangeAlgorithms(setting.getValue());
		} else if (setting.is("SSHPublicKeyAlgorithms")) {
			if (setting.isGet()) {
				return getPublicKeyAlgorithms();
			}
			setPublicKeyAlgorithms(setting.getValue());
		} else if (setting.is("PuttyCompatible")) {
			if (setting.isGet()) {
				return "" + puttyCompatible;
			}
			puttyCompatible = setting.getBoolean();
		} else if (setting.is("OpenSSHCompatible")) {
			if (setting.isGet()) {
				return "" + openSshCompatible;
			}
			openSshCompatible = setting.getBoolean();
		} else if (setting.is("LogSSHPackets")) {
			if (setting.isGet()) {
				return "" + (logLevel > 1);
			}
			// Turning packet logging on raises logLevel to 3; turning it off caps it at 1 and
			// leaves lower levels alone. Example: 3 becomes 1, 0 stays 0.
			if (setting.getBoolean()) {
				logLevel = 3;
			} else {
				logLevel = logLevel < 1 ? logLevel : 1;
			}
		} else if (setting.is("LogSSHPacketsBytes")) {
			if (setting.isGet()) {
				return "" + (logLevel > 2);
			}
			// Off caps the level at 2, so packet types keep being logged without hex dumps.
			if (setting.getBoolean()) {
				logLevel = 3;
			} else {
				logLevel = logLevel < 2 ? logLevel : 2;
			}
		} else if (setting.is("LogSFTPPackets")) {
			if (setting.isGet()) {
				return "" + (logLevel > 1);
			}
			if (setting.getBoolean()) {
				logLevel = 3;
			} else {
				logLevel = logLevel < 1 ? logLevel : 1;
			}
		} else if (setting.is("LogSFTPFileData")) {
			if (setting.isGet()) {
				return "" + logSftpFileData;
			}
			logSftpFileData = setting.getBoolean();
		} else if (setting.is("LogDebug")) {
			if (setting.isGet()) {
				return "" + debugLogging;
			}
			debugLogging = setting.getBoolean();
		} else if (setting.is("ExpectRawSignature")) {
			if (setting.isGet()) {
				return "" + expectRawSignature;
			}
			expectRawSignature = setting.getBoolean();
		} else if (setting.is("UseBugCompatibleHMAC")) {
			if (setting.isGet()) {
				return "" + bugCompatibleHmac;
			}
			bugCompatibleHmac = setting.getBoolean();
		} else {
			// SSHHostIP is only readable; a set falls through the remaining names to the base
			// transport.
			if (setting.is("SSHHostIP") && setting.isGet()) {
				return getRemoteHostIp();
			}
			if (setting.is("SendEOFBeforeCloseChannel")) {
				if (setting.isGet()) {
					return "" + sendEofBeforeClose;
				}
				sendEofBeforeClose = setting.getBoolean();
			} else if (setting.is("IgnoreInvalidPackets")) {
				if (setting.isGet()) {
					return "" + ignoreInvalidPackets;
				}
				ignoreInvalidPackets = setting.getBoolean();
			} else if (setting.is("SSHKeepAliveInterval")) {
				if (setting.isGet()) {
					return "" + keepAliveInterval;
				}
				keepAliveInterval = setting.getInt();
			} else if (setting.is("SSHKeepAliveCountMax")) {
				if (setting.isGet()) {
					return "" + keepAliveCountMax;
				}
				keepAliveCountMax = setting.getInt();
			} else if (setting.is("MaxChannelCount")) {
				if (setting.isGet()) {
					return "" + maxChannelCount;
				}
				maxChannelCount = setting.getInt();
			} else if (setting.is("DefaultChannelIdleTimeout")) {
				if (setting.isGet()) {
					return "" + defaultChannelIdleTimeout;
				}
				defaultChannelIdleTimeout = setting.getInt();
			} else if (setting.is("LogLevel")) {
				if (setting.isGet()) {
					return "" + logLevel;
				}
				logLevel = setting.getInt();
			} else if (setting.is("AcceptData") && !Util.isEmpty(setting.getIndex())) {
				if (setting.isGet()) {
					return "" + getChannel(setting.getIndex()).isAcceptData();
				}
				getChannel(setting.getIndex()).setAcceptData(setting.getBoolean());
			} else {
				if (!setting.is("SSHVersionPattern")) {
					return super.config(setting);
				}
				if (setting.isGet()) {
					return versionPattern;
				}
				versionPattern = setting.getRawValue();
			}
		}
		return "";
	}

	public void sendChannelData(String channelId, byte[] data) {
		// With a positive timeout the data is sent blocking, waiting for window as needed; with
		// timeout 0 it is sent non-blocking and may stop early with error 135.
		SshChannel channel = getChannel(channelId);
		if (getTimeout() > 0) {
			writeChannelData(channel, data);
		} else {
			writeChannelDataNonBlocking(channel, data);
		}
	}

	public void closeChannelById(String channelId) {
		closeChannel(getChannel(channelId));
	}

	public byte[] convert(byte[] data, String format) {
		return SshCodec.convert(data, format);
	}

	public String convertToString(byte[] data, String format) {
		return SshCodec.convertToString(data, format);
	}

	public byte[] convertWith(byte[] data, String format, String option) {
		return SshCodec.convertWith(data, format, option);
	}

	public String toText(byte[] data) {
		return SshCodec.toText(data);
	}

	public byte[] fromText(String text) {
		return SshCodec.fromText(text);
	}

	public void sendMessage(String channelId, int type, byte[] data) {
		// An empty channelId sends the data right after the type byte; otherwise the peer's
		// channel number is written first, as channel messages need.
		ByteInput packet = createPacket((byte) type);
		if (!channelId.equals("")) {
			packet.writeInt(getChannel(channelId).getRemoteChannelId());
		}
		packet.writeRaw(data);
		sendPacket(packet);
	}

	public static ByteInput createPacket(byte type) {
		// Outgoing packets carry 5 bytes for the length and padding fields ahead of the type byte;
		// writePacket, sendKexInit and describePacket all skip those first 5 bytes.
		return SshCodec.newPacket(type);
	}

	/**
	 * Hook run at the end of construction, after all fields have their defaults.
	 */
	protected void initialize() {}

	protected void sendPacket(ByteInput packet) {
		// Ordinary packets wait for a finished key exchange; sendPacketNow with duringKex true
		// skips that wait for handshake messages.
		sendPacketNow(packet, false);
	}

	protected void sendPacketNow(ByteInput packet, boolean duringKex) {
		writePacket(packet, duringKex, false);
	}

	protected boolean isKexComplete() {
		return kexState == 4;
	}

	protected void writePacket(ByteInput packet, boolean duringKex, boolean nonBlocking) {
		// Waits for any other sender to finish, then, unless this is a key exchange message, until
		// kexState is 4 and no re-key is running; non-blocking callers get error 1133 instead of
		// waiting.
		synchronized (lock) {
			while (sending) {
				waitForEvent();
			}
			if (!duringKex) {
				while (!isKexComplete() || rekeyInProgress) {
					if (nonBlocking) {
						throw new SshException(1133, "would block, reason: key reExchange");
					}
					waitForEvent();
				}
			}
			// Claims the send path; every exit below clears the flag again.
			sending = true;
		}
		try {
			// Bytes left over from an earlier blocked write must go out before this packet, or the
			// peer would receive frames out of order.
			flushPendingOutput(nonBlocking);
		} catch (SshException e) {
			sending = false;
			throw e;
		}
		logPacket(packet, true);
		// length counts the 5 header bytes plus the payload, so the payload is length - 5 bytes.
		int length = packet.getLength();
		int total;
		byte[] out;
		try {
			// Compresses the payload after the 5 header bytes into compressBuffer with a sync
			// flush per packet, so each packet can be decompressed as soon as it arrives; the new
			// length is 5 plus the compressed size, including what finish adds.
			if (compressor != null) {
				int compressed = 0;
				if (!compressHeaderWritten) {
					System.arraycopy(SshTransport.zlibHeader, 0, compressBuffer, 0, SshTransport.zlibHeader.length);
					compressed += SshTransport.zlibHeader.length;
					compressHeaderWritten = true;
				}
				byte[] buffer = packet.getBuffer();
				compressor.setInput(buffer, 5, length - 5);
				do {
					// Grows by 64 KiB whenever the output fills the buffer before the compressor
					// asks for more input.
					if (compressBuffer.length == compressed) {
						byte[] grown = new byte[compressed + 65536];
						System.arraycopy(compressBuffer, 0, grown, 0, compressed);
						compressBuffer = grown;
					}
					compressor.syncFlush();
					compressed += compressor.compress(compressBuffer, compressed, compressBuffer.length - compressed);
				} while (!compressor.needsInput());
				length = 5 + (compressed + compressor.finish(compressBuffer, compressed, compressBuffer.length - compressed));
			}
			if (isAeadOut()) {
				// AEAD framing keeps the 4-byte length out of the padded size and adds a 16-byte
				// tag. Example: length 15 (10-byte payload), block 16: 4 + roundUp(19, 16) + 16 =
				// 52, padding 52 - 15 - 16 = 21, length field 32 (1 + 10 + 21).
				total = 4 + Util.roundUp(Math.max(length + 4, 16), encryptBlockSize) + 16;
				int padding = total - length - 16;
				out = new byte[total];
				Util.putNumber((long) (total - 4 - 16), out, 0, 4);
				out[4] = (byte) padding;
				if (compressor != null) {
					System.arraycopy(compressBuffer, 0, out, 5, length - 5);
				} else {
					packet.copyTo(5, length - 5, out, 5);
				}
				Crypto.fillRandom(out, total - padding - 16, padding);
				((AeadCipher) encryptCipher).processPacket(inNonce, out, 0, out.length, out, 0);
			} else {
				// Padding keeps the encrypted part a whole number of blocks and is at least 4
				// bytes. Example: length 15, block 8: roundUp(19, 8) = 24, padding 9, length field
				// 20. With ETM the length field is outside the blocks: length 15, block 16 gives
				// roundUp(15, 16) + 4 = 20 and padding 5.
				if (outEtm) {
					total = Util.roundUp(Math.max(length - 4 + 4, 12), encryptBlockSize) + 4;
				} else {
					total = Util.roundUp(Math.max(length + 4, 16), encryptBlockSize);
				}
				int padding = total - length;
				// The MAC is written right after the frame, so the array holds total frame bytes
				// plus the MAC.
				out = new byte[total + outMacLength];
				Util.putNumber((long) (total - 4), out, 0, 4);
				out[4] = (byte) padding;
				if (compressor != null) {
					System.arraycopy(compressBuffer, 0, out, 5, length - 5);
				} else {
					packet.copyTo(5, length - 5, out, 5);
				}
				// Random padding fills the bytes between the payload end and total.
				Crypto.fillRandom(out, total - padding, padding);
				// encrypt-then-MAC: the length field stays in clear text
				if (encryptCipher != null && outEtm) {
					processCtr(encryptCipher, inNonce, out, 4, total - 4, out, 4);
				}
				// The MAC covers the sequence number and the whole frame: the plaintext in the
				// ordinary order, the ciphertext with ETM because encryption already ran.
				if (outMac != null) {
					outMac.reset();
					byte[] sequence = Util.intToBytes(outSequence);
					outMac.process(sequence, 0, sequence.length, sequence, 0);
					outMac.process(out, 0, total, out, 0);
					outMac.doFinal(new byte[0], 0, 0);
					System.arraycopy(Crypto.getMac(outMac), 0, out, total, outMacLength);
				}
				// Ordinary order: the frame is encrypted after its plaintext MAC was taken, length
				// field included.
				if (encryptCipher != null && !outEtm) {
					processCtr(encryptCipher, inNonce, out, 0, total, out, 0);
				}
			}
		} catch (Exception e) {
			// Any failure while framing or encrypting closes the connection, releases the send
			// path and wakes waiters before raising 1014.
			String message = "Error encrypting packet: " + SshException.messageOf(e);
			try {
				closeConnection(false, false);
			} finally {
				synchronized (lock) {
					sending = false;
					Compat.notifyWaiters(lock);
				}
			}
			throw new SshException(e, 1014, message);
		}
		synchronized (lock) {
			SshException wouldBlock = null;
			try {
				// Code 135 means the socket would block: the unsent rest is already saved in
				// pendingOutput, so the packet counts as sent, the sequence still advances and the
				// error is raised after the bookkeeping. Any other send error closes the
				// connection.
				if (nonBlocking) {
					sendRawNonBlocking(out, total + outMacLength);
				} else {
					sendBytes(out, 0, total + outMacLength, 1);
				}
			} catch (Exception e) {
				if (!(e instanceof SshException) || ((SshException) e).getCode() != 135) {
					try {
						closeConnection(false, false);
					} finally {
						sending = false;
					}
					String message = "Error sending packet: " + SshException.messageOf(e);
					throw new SshException(e, 1000, message);
				}
				wouldBlock = (SshException) e;
			}
			outSequence++;
			sending = false;
			// Only traffic after key exchange counts toward the re-key threshold.
			if (kexState == 4) {
				bytesSinceRekey += (long) total;
			}
			if (wouldBlock != null) {
				throw wouldBlock;
			}
			Compat.notifyWaiters(lock);
		}
	}

	@Override
	void flushOutput() {
		if (!isConnected()) {
			return;
		}
		synchronized (lock) {
			if (!flushing) {
				flushing = true;
				while (sending || awaitingReply) {
					waitForEvent();
				}
			}
			super.flushOutput();
			flushing = false;
			Compat.notifyWaiters(lock);
		}
	}

	protected ByteInput readPacket() {
		// Blocks until a packet that handlePacket did not consume is queued, then removes and
		// returns the oldest; raises 1001 if the connection drops while waiting.
		ByteInput packet;
		synchronized (lock) {
			while (pendingPackets.size() == 0) {
				waitForEvent();
				if (!isConnected()) {
					throw new SshException(1001, "Encountered error while waiting for packet: remote end disconnected.");
				}
			}
			try {
				packet = (ByteInput) pendingPackets.elementAt(0);
			} finally {
				pendingPackets.removeElementAt(0);
			}
		}
		return packet;
	}

	protected void sendDisconnect(int reason, String description) {
		// Reason code, description and an empty language tag, in that order.
		logInfo("Disconnecting: [" + reason + "] " + description);
		ByteInput packet = createPacket((byte) 1);
		packet.writeInt(reason);
		packet.writeString(description);
		packet.writeString("");
		sendPacket(packet);
	}

	protected boolean verifySignature(HostKey key, String algorithm, byte[] signature, byte[] data) {
		// Unless expectRawSignature is set, the signature is an algorithm name followed by the
		// signature blob, and a non-empty expected algorithm must equal that name exactly.
		ByteInput reader = new ByteInput(signature);
		byte[] blob;
		if (expectRawSignature) {
			blob = signature;
		} else {
			String found = reader.readString();
			if (algorithm.length() > 0 && !algorithm.equals(found)) {
				String message = "Cannot verify signature: found public key algorithm \"" + found
						+ "\" while parsing signature blob; expected \"" + algorithm + "\".";
				throw new SshException(1010, message);
			}
			blob = reader.readByteString();
		}
		Object keyObject = toKeyObject(key, true);
		// SHA1 is the default; EC keys pick the digest from the curve index, and Edwards keys pass
		// a null digest.
		String hash = "SHA1";
		if (keyObject instanceof KeyExchangeParams) {
			KeyExchangeParams ecKey = (KeyExchangeParams) keyObject;
			if (ecKey.curve == 0) {
				hash = "SHA256";
			} else if (ecKey.curve == 1) {
				hash = "SHA384";
			} else if (ecKey.curve == 2) {
				hash = "SHA512";
			}
			if (ecKey.isEdwards()) {
				hash = null;
			} else {
				// ECDSA signature blob holds r and s as mpints
				ByteInput rs = new ByteInput(blob);
				ByteArrayBuilder builder = new ByteArrayBuilder();
				// Each mpint is brought to the curve's field size by padTo, and r then s are
				// joined into one fixed-width value for Crypto.verify.
				builder.appendAll(KeyExchangeParams.padTo(rs.readByteString(), ecKey.getFieldSize()));
				builder.appendAll(KeyExchangeParams.padTo(rs.readByteString(), ecKey.getFieldSize()));
				blob = builder.toByteArray();
			}
		}
		return Crypto.verify(keyObject, blob, data, hash);
	}

	/**
	 * BigInteger.toByteArray adds a leading zero byte when the top bit is set; dropping it gives
	 * the unsigned big-endian form. Example: 255 encodes as 00 FF and comes back as FF, while 127
	 * stays 7F.
	 */
	private static byte[] toUnsignedBytes(BigInteger value) {
		if (value == null) {
			return null;
		}
		byte[] bytes = value.toByteArray();
		if (bytes[0] == 0) {
			bytes = Util.copyOf(bytes, 1, bytes.length - 1);
		}
		return bytes;
	}

	/**
	 * Converts a HostKey into the key objects Crypto works with, by key type: 1 RSA, 3 EC, 4
	 * Edwards, anything else DSA. With publicOnly the private part is ignored; null is returned
	 * when neither part is present.
	 */
	public static Object toKeyObject(HostKey hostKey, boolean publicOnly) {
		if (hostKey.getKeyType() == 1) {
			RSAPrivateKey key = null;
			if (!publicOnly) {
				key = (RSAPrivateKey) hostKey.getPrivateKey();
			}
			RSAPublicKey publicKey = (RSAPublicKey) hostKey.getPublicKey();
			if (key == null && publicKey == null) {
				return null;
			}
			RsaKey rsaKey = new RsaKey();
			if (publicKey != null) {
				rsaKey.modulus = toUnsignedBytes(publicKey.getModulus());
				rsaKey.publicExponent = toUnsignedBytes(publicKey.getPublicExponent());
			}
			// Values from the private key overwrite the modulus taken from the public key, and a
			// CRT key also supplies the public exponent and the CRT parts.
			if (key != null) {
				rsaKey.modulus = toUnsignedBytes(key.getModulus());
				rsaKey.privateExponent = toUnsignedBytes(key.getPrivateExponent());
				if (key instanceof RSAPrivateCrtKey) {
					RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey) key;
					rsaKey.publicExponent = toUnsignedBytes(crtKey.getPublicExponent());
					rsaKey.primeP = toUnsignedBytes(crtKey.getPrimeP());
					rsaKey.primeQ = toUnsignedBytes(crtKey.getPrimeQ());
					rsaKey.primeExponentP = toUnsignedBytes(crtKey.getPrimeExponentP());
					rsaKey.primeExponentQ = toUnsignedBytes(crtKey.getPrimeExponentQ());
					rsaKey.crtCoefficient = toUnsignedBytes(crtKey.getCrtCoefficient());
				}
			}
			return rsaKey;
		}
		if (hostKey.getKeyType() == 3) {
			ECPrivateKey key = null;
			if (!publicOnly) {
				key = (ECPrivateKey) hostKey.getPrivateKey();
			}
			ECPublicKey publicKey = (ECPublicKey) hostKey.getPublicKey();
			if (key == null && publicKey == null) {
				return null;
			}
			return KeyConverter.fromEcKeys(key, publicKey);
		}
		if (hostKey.getKeyType() == 4) {
			EdPrivateKey key = null;
			if (!publicOnly) {
				key = (EdPrivateKey) hostKey.getPrivateKey();
			}
			EdPublicKey publicKey = (EdPublicKey) hostKey.getPublicKey();
			if (key == null && publicKey == null) {
				return null;
			}
			return KeyConverter.fromEdKeys(key, publicKey);
		}
		DSAPrivateKey key = null;
		if (!publicOnly) {
			key = (DSAPrivateKey) hostKey.getPrivateKey();
		}
		DSAPublicKey publicKey = (DSAPublicKey) hostKey.getPublicKey();
		if (key == null && publicKey == null) {
			return null;
		}
		DsaKey dsaKey = new DsaKey();
		DSAParams params = null;
		if (publicKey != null) {
			dsaKey.y = toUnsignedBytes(publicKey.getY());
			params = publicKey.getParams();
		}
		if (key != null) {
			dsaKey.x = toUnsignedBytes(key.getX());
			// Domain parameters come from the public key when there is one, else from the private
			// key.
			if (publicKey == null) {
				params = key.getParams();
			}
		}
		if (params != null) {
			dsaKey.p = toUnsignedBytes(params.getP());
			dsaKey.g = toUnsignedBytes(params.getG());
			dsaKey.q = toUnsignedBytes(params.getQ());
		}
		return dsaKey;
	}

	/**
	 * Signs data with the local host key and writes the result as one length-prefixed block
	 * holding the algorithm name and the signature string.
	 */
	protected void writeSignature(ByteInput packet, byte[] data, String algorithm) {
		try {
			String hash = "SHA1";
			Object keyObject = toKeyObject(localKey, false);
			if (keyObject instanceof KeyExchangeParams) {
				KeyExchangeParams ecKey = (KeyExchangeParams) keyObject;
				if (ecKey.curve == 0) {
					hash = "SHA256";
				} else if (ecKey.curve == 1) {
					hash = "SHA384";
				} else if (ecKey.curve == 2) {
					hash = "SHA512";
				} else if (ecKey.isEdwards()) {
					hash = null;
				}
			}
			if (algorithm.equals("ssh-rsa-cert-v01@openssh.com")) {
				algorithm = "ssh-rsa";
			} else if (algorithm.equals("rsa-sha2-256-cert-v01@openssh.com") || algorithm.equals("rsa-sha2-256")) {
				hash = "SHA256";
				algorithm = "rsa-sha2-256";
			} else if (algorithm.equals("rsa-sha2-512-cert-v01@openssh.com") || algorithm.equals("rsa-sha2-512")) {
				hash = "SHA512";
				algorithm = "rsa-sha2-512";
			}
			byte[] signature = Crypto.sign(keyObject, data, hash);
			if (keyObject instanceof KeyExchangeParams && !((KeyExchangeParams) keyObject).isEdwards()) {
				// ECDSA: split the raw r||s value into two mpints
				ByteInput rs = new ByteInput();
				// Example: a 64-byte result splits into two 32-byte halves, each turned into an
				// mpint.
				int half = signature.length / 2;
				rs.writeByteString(Crypto.toMpint(Util.copyOf(signature, 0, half)));
				rs.writeByteString(Crypto.toMpint(Util.copyOf(signature, half, half)));
				signature = rs.toByteArray();
			}
			// For RSA and DSA a given algorithm name is kept, else the default name is used; EC
			// and Edwards keys always take their name from the curve index.
			String name = "";
			if (keyObject instanceof RsaKey) {
				if (!Util.isEmpty(algorithm)) {
					name = algorithm;
				} else {
					name = "ssh-rsa";
				}
			} else if (keyObject instanceof KeyExchangeParams) {
				KeyExchangeParams ecKey = (KeyExchangeParams) keyObject;
				if (ecKey.curve == 0) {
					name = "ecdsa-sha2-nistp256";
				} else if (ecKey.curve == 1) {
					name = "ecdsa-sha2-nistp384";
				} else if (ecKey.curve == 2) {
					name = "ecdsa-sha2-nistp521";
				} else if (ecKey.curve == 3) {
					name = "ssh-ed25519";
				} else if (ecKey.curve == 4) {
					name = "ssh-ed448";
				}
			} else if (!Util.isEmpty(algorithm)) {
				name = algorithm;
			} else {
				name = "ssh-dss";
			}
			// Outer length = 4-byte name length + name + 4-byte signature length + signature,
			// hence the extra 8; it counts the name as one byte per character.
			packet.writeInt(name.length() + signature.length + 8);
			packet.writeString(name);
			packet.writeByteString(signature);
		} catch (CryptoException e) {
			String message = "Cannot sign data: " + SshException.messageOf(e);
			throw new SshException(1013, message);
		}
	}

	/**
	 * Sends one data packet, then charges the peer's window and refreshes the idle deadline; the
	 * caller must size the chunk to fit the window and packet limit.
	 */
	protected void sendChannelDataPacket(SshChannel channel, byte[] data, int offset, int length) {
		ByteInput packet = createPacket((byte) 94);
		packet.writeInt(channel.getRemoteChannelId());
		packet.writeByteStringRange(data, offset, length);
		sendPacket(packet);
		channel.consumeRemoteWindow(length);
		if (channel.getIdleTimeout() > 0) {
			channel.setIdleDeadline(System.currentTimeMillis() + channel.getIdleTimeout() * idleTimeUnit);
		}
	}

	protected void sendChannelDataBlocking(SshChannel channel, byte[] data, int offset, int length) {
		// Sends in chunks as the peer's window allows, waiting for window adjustments when it is 0
		// and giving up with 1001 if the connection or channel closes meanwhile.
		int sent = 0;
		while (sent < length) {
			while (channel.getRemoteWindow() == 0L) {
				waitForEvent();
				if (!isConnected() || channel.isClosed()) {
					throw new SshException(1001, "Cannot send channel data: remote end disconnected before adjusting window.");
				}
			}
			synchronized (lock) {
				// Each chunk is bounded by nextChunkSize from the bytes left and maxPacketSize.
				int chunk = channel.nextChunkSize(length - sent, maxPacketSize);
				sendChannelDataPacket(channel, data, offset + sent, chunk);
				sent += chunk;
			}
		}
	}

	protected void writeChannelData(SshChannel channel, byte[] data) {
		sendChannelDataBlocking(channel, data, 0, data.length);
	}

	protected void writeChannelDataNonBlocking(SshChannel channel, byte[] data) {
		sendChannelDataNonBlocking(channel, data, 0, data.length);
	}

	// Block flags: 1 = remote window is 0, 2 = key re-exchange running, 4 = socket would block
	protected void sendChannelDataNonBlocking(SshChannel channel, byte[] data, int offset, int length) {
		// The sent offset reports progress to the caller: reset to 0 here and advanced for each
		// packet accepted, including one that was only partly written.
		channel.setSentOffset(0);
		if (!channel.isWritable()) {
			throw new SshException(135, "The channel is blocked. Please try to send later.");
		}
		while (channel.getSentOffset() < length) {
			// Checked every round because a re-key can start between chunks.
			if (!isKexComplete()) {
				channel.setBlockFlags(channel.getBlockFlags() | 2);
				throw new SshException(135, "The channel key-reexchange is started. Please try to send later.");
			}
			if (channel.getRemoteWindow() == 0L) {
				channel.setBlockFlags(channel.getBlockFlags() | 1);
				throw new SshException(135, "The channel's remote window is 0. Please try to send later.");
			}
			int chunk = channel.nextChunkSize(length - channel.getSentOffset(), maxPacketSize);
			ByteInput packet = createPacket((byte) 94);
			packet.writeInt(channel.getRemoteChannelId());
			packet.writeByteStringRange(data, offset + channel.getSentOffset(), chunk);
			try {
				writePacket(packet, false, true);
			} catch (SshException e) {
				// Would block: the frame's leftover bytes are already queued in pendingOutput, so
				// the chunk is counted as sent and flag 4 set before the error is passed on.
				if (e.getCode() == 135) {
					channel.consumeRemoteWindow(chunk);
					channel.setSentOffset(channel.getSentOffset() + chunk);
					channel.setBlockFlags(channel.getBlockFlags() | 4);
				} else {
					// 1133 comes from writePacket while key exchange is not done, 1130 from a
					// pending-output flush that still blocks; both become the generic 135 with the
					// matching block flag.
					if (e.getCode() == 1133) {
						channel.setBlockFlags(channel.getBlockFlags() | 2);
						throw new SshException(135, "Operation would block");
					}
					if (e.getCode() == 1130) {
						channel.setBlockFlags(channel.getBlockFlags() | 4);
						throw new SshException(135, "Operation would block.");
					}
				}
				throw e;
			}
			channel.consumeRemoteWindow(chunk);
			channel.setSentOffset(channel.getSentOffset() + chunk);
		}
	}

	/**
	 * On a would-block error, marks every channel as socket-blocked and saves the unwritten part,
	 * from getBytesWritten onward, in pendingOutput before rethrowing.
	 */
	protected void sendRawNonBlocking(byte[] data, int length) {
		try {
			writeBytes(data, 0, length);
		} catch (SshException e) {
			if (e.getCode() == 135) {
				ItemIterator keys = Compat.keys(channels);
				while (keys.hasNext()) {
					SshChannel channel = (SshChannel) Compat.get(channels, keys.next());
					channel.setBlockFlags(channel.getBlockFlags() | 4);
				}
				pendingOutput.append(data, getBytesWritten(), length - getBytesWritten());
			}
			throw e;
		}
	}

	protected ByteInput waitForPacket(byte[] types) {
		// Reads queued packets until one has a type in types, or takes any packet when types is
		// empty; others are handed to handlePacket and then dropped. The finally block clears
		// awaitingReply and wakes waiters, so flushOutput is not left waiting after an error.
		awaitingReply = true;
		ByteInput packet = null;
		synchronized (lock) {
			try {
				while (awaitingReply) {
					packet = readPacket();
					if (packet != null) {
						// The loop ends at the first matching type, when awaitingReply turns
						// false.
						for (int i = 0; i < types.length && awaitingReply; i++) {
							awaitingReply = getMessageType(packet) != types[i];
						}
						if (types.length == 0) {
							awaitingReply = false;
						}
						if (awaitingReply) {
							handlePacket(packet);
						}
					}
				}
			} finally {
				awaitingReply = false;
				Compat.notifyWaiters(lock);
			}
		}
		return packet;
	}

	protected ByteInput request(ByteInput packet, byte replyType) {
		return requestAny(packet, new byte[]{replyType});
	}

	protected ByteInput requestAny(ByteInput packet, byte[] replyTypes) {
		ByteInput reply;
		// The request and the wait for its reply both run while holding the lock.
		synchronized (lock) {
			sendPacket(packet);
			reply = waitForPacket(replyTypes);
		}
		return reply;
	}

	/**
	 * Sets up a new session on a connected socket: filters the algorithm lists for the current
	 * mode, clears all key, cipher, MAC, compression and channel state so the first packets go out
	 * unencrypted, then exchanges version lines and blocks in startKeyExchange until the first key
	 * exchange finishes.
	 */
	protected void startSession() {
		authenticated = false;
		if (fipsMode) {
			kexAlgorithms = SshAlgorithms.filterKexFips(kexAlgorithms);
			logInfo("Using FIPS compliant API (BCFIPS provider).");
		} else {
			kexAlgorithms = SshAlgorithms.filterKex(kexAlgorithms);
		}
		hostKeyAlgorithms = SshAlgorithms.filterHostKeys(hostKeyAlgorithms);
		cipherAlgorithms = SshAlgorithms.filterCiphers(cipherAlgorithms);
		macAlgorithms = SshAlgorithms.filterMacs(macAlgorithms);
		compressionAlgorithms = SshAlgorithms.filterCompression(compressionAlgorithms);
		outSequence = 0;
		inSequence = 0;
		encryptCipher = null;
		decryptCipher = null;
		outMac = null;
		inMac = null;
		outEtm = false;
		inEtm = false;
		outMacLength = 0;
		inMacLength = 0;
		inMacIndex = 0;
		compressBuffer = NO_BYTES;
		decompressBuffer = NO_BYTES;
		inMacReceived = NO_BYTES;
		compressor = null;
		decompressor = null;
		compressHeaderWritten = false;
		decompressHeaderChecked = false;
		readState = 0;
		inPacketLength = 0;
		inRead = 0;
		inDecrypted = 0;
		// Block size 8 frames the plaintext handshake packets and sets how many bytes the reader
		// takes as the first header.
		encryptBlockSize = 8;
		decryptBlockSize = 8;
		dhPrime = null;
		dhGenerator = null;
		dhPrivate = null;
		dhClientPublic = null;
		dhServerPublic = null;
		dhSharedSecret = null;
		exchangeHashDigest = null;
		exchangeHash = null;
		sessionId = null;
		localIdent = "";
		remoteIdent = "";
		localKexInit = null;
		remoteKexInit = null;
		hostKeyBlob = null;
		nextChannelId = 0;
		channels.clear();
		pendingPackets.clear();
		prepareConnection();
		exchangeVersions();
		startKeyExchange();
	}

	/**
	 * Sends the local line, then reads lines of at most 1024 characters until one starts with
	 * SSH-; earlier lines are kept and joined by CRLF. Reading also stops once the collected text
	 * reaches 65536 characters.
	 */
	protected void exchangeVersions() {
		setLocalVersionString(sshVersion);
		logInfo("Sending local version: \"" + sshVersion + "\".");
		writeLine(sshVersion);
		setLineEnd(SshTransport.LINE_END);
		setSingleLineMode(true);
		String preamble = "";
		String line;
		String received;
		// Lines before the "SSH-" line are collected as well
		while (true) {
			line = readLine(1024);
			received = preamble + line;
			if (line.startsWith("SSH-") || received.length() >= 65536) {
				break;
			}
			preamble = received + "\r\n";
		}
		if (!matchesAny(line, versionPattern)) {
			String message = "Unrecognized remote SSH version string format: " + line;
			SshException error = new SshException(1002, message);
			if (failOnBadVersion) {
				throw error;
			}
			fireError(error);
		}
		logInfo("Read remote version string: \"" + line + "\".");
		// The whole text, earlier lines included, is passed on; computeExchangeHash later trims
		// everything before SSH-.
		setRemoteVersionString(received);
		// Back to binary mode, so onDataReceived stops ignoring input.
		setSingleLineMode(false);
		setLineEnd(NO_BYTES);
	}

	protected void sendKexInit() {
		logInfo("Preparing algorithm negotiation.");
		// Payload: 16 random bytes, ten name-lists with the same list for both directions, empty
		// language lists, no guessed packet, and a zero reserved word written as an empty string.
		ByteInput packet = createPacket((byte) 20);
		packet.writeRandom(16);
		packet.writeString(Util.joinWith(kexAlgorithms, ","));
		packet.writeString(Util.joinWith(hostKeyAlgorithms, ","));
		packet.writeString(Util.joinWith(cipherAlgorithms, ","));
		packet.writeString(Util.joinWith(cipherAlgorithms, ","));
		packet.writeString(Util.joinWith(macAlgorithms, ","));
		packet.writeString(Util.joinWith(macAlgorithms, ","));
		packet.writeString(Util.joinWith(compressionAlgorithms, ","));
		packet.writeString(Util.joinWith(compressionAlgorithms, ","));
		packet.writeString("");
		packet.writeString("");
		packet.writeBoolean(false);
		packet.writeByteString(NO_BYTES);
		// Stored without the 5 header bytes so the exchange hash gets just the payload; kexState
		// goes back to 0 for the new exchange.
		setLocalKexInit(packet.toByteArrayFrom(5));
		kexState = 0;
		logInfo("Sending local enabled algorithm list.");
		logAlgorithms(true, kexAlgorithms, hostKeyAlgorithms, cipherAlgorithms, macAlgorithms, compressionAlgorithms);
		sendPacketNow(packet, true);
	}

	public abstract void setLocalPublicValue(BigInteger value);

	public abstract void setLocalVersionString(String version);

	public abstract void setRemoteVersionString(String version);

	public abstract void setLocalKexInit(byte[] payload);

	public abstract void setRemoteKexInit(byte[] payload);

	public abstract void prepareExchangeHash();

	public void setHostKeyBlob(byte[] hostKeyBlob) {
		this.hostKeyBlob = hostKeyBlob;
	}

	public BigInteger getDhClientPublic() {
		return dhClientPublic;
	}

	/**
	 * Parses hex and recomputes the local public value; the group must already be set.
	 */
	public void setDhPrivateHex(String hex) {
		setDhPrivate(new BigInteger(hex, 16));
	}

	public String getDhPrivateHex() {
		return dhPrivate != null ? dhPrivate.toString(16) : "";
	}

	/**
	 * Chooses the fixed prime, generator 2 and hash digest for the negotiated fixed-group
	 * algorithm, then draws bits / 8 random bytes as the private value. Example: a 2048-bit group
	 * takes 256 random bytes.
	 */
	public void generateDhKey() {
		int bits = 0;
		try {
			if (kexAlgorithm.equals(SshAlgorithms.KEX_DH_GROUP1_SHA1)) {
				dhPrime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF",
						16);
				dhGenerator = new BigInteger("2", 10);
				bits = 1024;
				exchangeHashDigest = Crypto.createHash("SHA1");
			} else if (kexAlgorithm.equals(SshAlgorithms.KEX_DH_GROUP14_SHA1)) {
				dhPrime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF",
						16);
				dhGenerator = new BigInteger("2", 10);
				bits = 2048;
				exchangeHashDigest = Crypto.createHash("SHA1");
			} else if (kexAlgorithm.equals(SshAlgorithms.KEX_DH_GROUP14_SHA256)) {
				dhPrime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF",
						16);
				dhGenerator = new BigInteger("2", 10);
				bits = 2048;
				exchangeHashDigest = Crypto.createHash("SHA256");
			} else if (kexAlgorithm.equals(SshAlgorithms.KEX_DH_GROUP16_SHA512)) {
				dhPrime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A92108011A723C12A787E6D788719A10BDBA5B2699C327186AF4E23C1A946834B6150BDA2583E9CA2AD44CE8DBBBC2DB04DE8EF92E8EFC141FBECAA6287C59474E6BC05D99B2964FA090C3A2233BA186515BE7ED1F612970CEE2D7AFB81BDD762170481CD0069127D5B05AA993B4EA988D8FDDC186FFB7DC90A6C08F4DF435C934063199FFFFFFFFFFFFFFFF",
						16);
				dhGenerator = new BigInteger("2", 10);
				bits = 4096;
				exchangeHashDigest = Crypto.createHash("SHA512");
			} else if (kexAlgorithm.equals(SshAlgorithms.KEX_DH_GROUP18_SHA512)) {
				dhPrime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A92108011A723C12A787E6D788719A10BDBA5B2699C327186AF4E23C1A946834B6150BDA2583E9CA2AD44CE8DBBBC2DB04DE8EF92E8EFC141FBECAA6287C59474E6BC05D99B2964FA090C3A2233BA186515BE7ED1F612970CEE2D7AFB81BDD762170481CD0069127D5B05AA993B4EA988D8FDDC186FFB7DC90A6C08F4DF435C93402849236C3FAB4D27C7026C1D4DCB2602646DEC9751E763DBA37BDF8FF9406AD9E530EE5DB382F413001AEB06A53ED9027D831179727B0865A8918DA3EDBEBCF9B14ED44CE6CBACED4BB1BDB7F1447E6CC254B332051512BD7AF426FB8F401378CD2BF5983CA01C64B92ECF032EA15D1721D03F482D7CE6E74FEF6D55E702F46980C82B5A84031900B1C9E59E7C97FBEC7E8F323A97A7E36CC88BE0F1D45B7FF585AC54BD407B22B4154AACC8F6D7EBF48E1D814CC5ED20F8037E0A79715EEF29BE32806A1D58BB7C5DA76F550AA3D8A1FBFF0EB19CCB1A313D55CDA56C9EC2EF29632387FE8D76E3C0468043E8F663F4860EE12BF2D5B0B7474D6E694F91E6DBE115974A3926F12FEE5E438777CB6A932DF8CD8BEC4D073B931BA3BC832B68D9DD300741FA7BF8AFC47ED2576F6936BA424663AAB639C5AE4F5683423B4742BF1C978238F16CBE39D652DE3FDB8BEFC848AD922222E04A4037C0713EB57A81A23F0C73473FC646CEA306B4BCBC8862F8385DDFA9D4B7FA2C087E879683303ED5BDD3A062B3CF5B3A278A66D2A13F83F44F82DDF310EE074AB6A364597E899A0255DC164F31CC50846851DF9AB48195DED7EA1B1D510BD7EE74D73FAF36BC31ECFA268359046F4EB879F924009438B481C6CD7889A002ED5EE382BC9190DA6FC026E479558E4475677E9AA9E3050E2765694DFC81F56E880B96E7160C980DD98EDD3DFFFFFFFFFFFFFFFFF",
						16);
				dhGenerator = new BigInteger("2", 10);
				bits = 8192;
				exchangeHashDigest = Crypto.createHash("SHA512");
			}
		} catch (CryptoException e) {
			String message = "Cannot generate X: " + SshException.messageOf(e);
			throw new SshException(1006, message);
		}
		setDhPrivate(new BigInteger(Crypto.randomBytes(bits / 8)));
	}

	/**
	 * Stores the private value and hands g^x mod p to the subclass through setLocalPublicValue.
	 */
	public void setDhPrivate(BigInteger value) {
		dhPrivate = value;
		setLocalPublicValue(dhGenerator.modPow(dhPrivate, dhPrime));
	}

	/**
	 * Stores the peer's payload for the exchange hash, skips the 16-byte cookie and picks one
	 * algorithm per category through chooseAlgorithm, failing with 1003 when a category has no
	 * match.
	 */
	protected void readKexInit(ByteInput packet) {
		logInfo("Reading remote enabled algorithm list.");
		setRemoteKexInit(packet.toByteArray());
		packet.skip(16);
		String[] remoteKex = Util.split(packet.readString(), ",");
		String[] remoteHostKey = Util.split(packet.readString(), ",");
		String[] remoteCiphersOut = Util.split(packet.readString(), ",");
		String[] remoteCiphersIn = Util.split(packet.readString(), ",");
		String[] remoteMacsOut = Util.split(packet.readString(), ",");
		String[] remoteMacsIn = Util.split(packet.readString(), ",");
		String[] remoteCompressionOut = Util.split(packet.readString(), ",");
		String[] remoteCompressionIn = Util.split(packet.readString(), ",");
		logAlgorithms(false, remoteKex, remoteHostKey, remoteCiphersOut, remoteMacsOut, remoteCompressionOut);
		kexAlgorithm = negotiate(kexAlgorithms, remoteKex, "key exchange");
		hostKeyAlgorithm = negotiate(hostKeyAlgorithms, remoteHostKey, "server host key");
		clientCipherName = negotiate(cipherAlgorithms, remoteCiphersOut, "client encryption");
		serverCipherName = negotiate(cipherAlgorithms, remoteCiphersIn, "server encryption");
		// AEAD ciphers carry their own tag, so no MAC is negotiated for that direction and none is
		// recorded.
		if (isAeadCipher(clientCipherName)) {
			clientMacName = "none";
		} else {
			clientMacName = negotiate(macAlgorithms, remoteMacsOut, "client MAC");
		}
		if (isAeadCipher(serverCipherName)) {
			serverMacName = "none";
		} else {
			serverMacName = negotiate(macAlgorithms, remoteMacsIn, "server MAC");
		}
		clientCompressionName = negotiate(compressionAlgorithms, remoteCompressionOut, "client compression");
		serverCompressionName = negotiate(compressionAlgorithms, remoteCompressionIn, "server compression");
		// Language lists are read and ignored.
		packet.readString();
		packet.readString();
		kexGuessWrong = false;
		// first_kex_packet_follows with a guess that does not match the negotiated algorithms
		if (packet.readBoolean() && (!Util.equalsNoCase(kexAlgorithm, remoteKex[0]) || !Util.equalsNoCase(hostKeyAlgorithm, remoteHostKey[0]))) {
			kexGuessWrong = true;
		}
		logInfo("Algorithm negotiation complete.");
	}

	public void setSendLocalKeysAfterRemoteKeys(boolean value) {
		initialKexPending = value;
	}

	public boolean isSendLocalKeysAfterRemoteKeys() {
		return initialKexPending;
	}

	public void setKeyRenegotiationThreshold(long rekeyThreshold) {
		this.rekeyThreshold = rekeyThreshold;
	}

	public long getKeyRenegotiationThreshold() {
		return rekeyThreshold;
	}

	/**
	 * Sends KEXINIT, enables reading and blocks until kexState reaches 4; the rest of the exchange
	 * runs in handlePacket as packets arrive. Raises 1001 if the connection drops first.
	 */
	protected void startKeyExchange() {
		if (!isConnected()) {
			throw new SshException(1001, "Action impossible while not connected.");
		}
		synchronized (lock) {
			logInfo("Beginning key exchange.");
			sendKexInit();
			setReadEnabled(true);
			while (kexState != 4) {
				if (!isConnected()) {
					throw new SshException(1001, "Other end disconnected during key negotiation.");
				}
				waitForEvent();
			}
		}
	}

	/**
	 * Trims text before the first SSH- so lines the peer sent before its identification stay out
	 * of the hash; an index of 0 or not found returns the input.
	 */
	private String stripVersionPrefix(String ident) {
		int index = ident.toUpperCase().indexOf("SSH-");
		if (index > 0) {
			return ident.substring(index);
		}
		return ident;
	}

	/**
	 * Builds the exchange hash over both identification lines, both KEXINIT payloads, the host key
	 * blob and the method-specific values, hashed with exchangeHashDigest.
	 */
	protected void computeExchangeHash() {
		prepareExchangeHash();
		ByteInput packet = new ByteInput();
		packet.writeString(stripVersionPrefix(localIdent));
		packet.writeString(stripVersionPrefix(remoteIdent));
		packet.writeByteString(localKexInit);
		packet.writeByteString(remoteKexInit);
		packet.writeByteString(hostKeyBlob);
		// Group exchange includes the requested sizes, min, n and max or only n when
		// fixedGroupSize is set, then p, g, both public values and the shared secret.
		if (SshAlgorithms.isGroupExchange(kexAlgorithm)) {
			if (!fixedGroupSize) {
				packet.writeInt(minGroupSize);
			}
			packet.writeInt(groupSize);
			if (!fixedGroupSize) {
				packet.writeInt(maxGroupSize);
			}
			packet.writeByteString(dhPrime.toByteArray());
			packet.writeByteString(dhGenerator.toByteArray());
			packet.writeByteString(dhClientPublic.toByteArray());
			packet.writeByteString(dhServerPublic.toByteArray());
			packet.writeByteString(dhSharedSecret.toByteArray());
		} else if (SshAlgorithms.isEcdh(kexAlgorithm)) {
			packet.writeByteString(ecClientPublic);
			packet.writeByteString(ecServerPublic);
			packet.writeByteString(dhSharedSecret.toByteArray());
		} else {
			packet.writeByteString(dhClientPublic.toByteArray());
			packet.writeByteString(dhServerPublic.toByteArray());
			packet.writeByteString(dhSharedSecret.toByteArray());
		}
		try {
			exchangeHash = exchangeHashDigest.digest(packet.toByteArray());
		} catch (CryptoException e) {
			String message = "Failed to generate exchange hash: " + SshException.messageOf(e);
			throw new SshException(1011, message);
		}
		// The first exchange hash becomes the session id
		if (sessionId == null) {
			sessionId = exchangeHash;
		}
	}

	/**
	 * Computed on first use while it is still null.
	 */
	public byte[] getExchangeHash() {
		if (exchangeHash == null) {
			computeExchangeHash();
		}
		return exchangeHash;
	}

	public byte[] getSessionId() {
		if (sessionId == null) {
			computeExchangeHash();
		}
		return sessionId;
	}

	/**
	 * Each key comes from its label letter: A and B for the IVs, C and D for the cipher keys, E
	 * and F for MAC keys, each sized for its algorithm. MAC keys are skipped for AEAD ciphers.
	 */
	protected void deriveKeys() {
		clientIv = deriveKey('A', CipherInfo.ivLength(clientCipherName));
		clientEncKey = deriveKey('C', CipherInfo.keyLength(clientCipherName));
		if (!isAeadCipher(clientCipherName)) {
			clientMacKey = deriveKey('E', CipherInfo.macKeyLength(clientMacName, bugCompatibleHmac));
		}
		serverIv = deriveKey('B', CipherInfo.ivLength(serverCipherName));
		serverEncKey = deriveKey('D', CipherInfo.keyLength(serverCipherName));
		if (!isAeadCipher(serverCipherName)) {
			serverMacKey = deriveKey('F', CipherInfo.macKeyLength(serverMacName, bugCompatibleHmac));
		}
	}

	/**
	 * Key = HASH(K || H || letter || session id), extended with HASH(K || H || key so far) as
	 * needed, where K is the shared secret as an mpint. Example with SHA1 and length 32: the first
	 * digest fills 20 bytes and a second supplies the last 12.
	 */
	public byte[] deriveKey(char letter, int length) throws SshException {
		try {
			byte[] key = new byte[length];
			byte[] hash = getExchangeHash();
			byte[] secret = dhSharedSecret.toByteArray();
			ByteInput packet = new ByteInput();
			packet.writeByteString(secret);
			packet.writeRaw(hash);
			packet.writeByte((byte) letter);
			packet.writeRaw(sessionId);
			byte[] digest = exchangeHashDigest.digest(packet.toByteArray());
			int filled = Math.min(digest.length, length);
			System.arraycopy(digest, 0, key, 0, filled);
			byte[] more;
			// Extend the key with HASH(K || H || key so far) until it is long enough
			for (; filled < key.length; filled += more.length) {
				ByteInput extension = new ByteInput();
				extension.writeByteString(secret);
				extension.writeRaw(hash);
				extension.writeRawRange(key, 0, filled);
				more = exchangeHashDigest.digest(extension.toByteArray());
				System.arraycopy(more, 0, key, filled, Math.min(length - filled, more.length));
			}
			return key;
		} catch (CryptoException e) {
			String message = "Failed to calculate key '" + letter + "': " + SshException.messageOf(e);
			throw new SshException(1012, message);
		}
	}

	protected abstract void activateOutgoingKeys() throws SshException;

	/**
	 * Sets up the sending side: cipher, optional MAC and optional zlib compressor. createCipher
	 * stores the sending counter in inNonce, so the old one is cleared first.
	 */
	protected void initEncryption(String cipher, byte[] iv, byte[] key, String mac, byte[] macKey, String compression) throws SshException {
		try {
			inNonce = null;
			encryptCipher = createCipher(cipher, 1, key, iv);
			encryptBlockSize = Crypto.getBlockSize(encryptCipher);
			if (cipher.equals("arcfour128") || cipher.equals("arcfour256")) {
				// arcfour128/256 discard the first 1536 bytes of keystream
				try {
					encryptCipher.process(new byte[1536], 0, 1536, new byte[1536], 0);
				} catch (Exception e) {}
			}
			if (mac.equals("none")) {
				outMac = null;
				outMacLength = 0;
			} else {
				// MAC names are rebuilt from the dash-separated parts: hmac-sha1 becomes hmacsha1,
				// hmac-sha2-512 becomes hmacsha512, and hmac-sha2-256 or a bare hmac-sha2 become
				// hmacsha256.
				String[] parts = Util.split(mac, "-");
				String macName = Util.joinRange("", parts, 0, 2);
				if (macName.equals("hmacsha2")) {
					if (parts.length >= 3 && !parts[2].equals("256")) {
						macName = "hmacsha" + parts[2];
					} else {
						macName = "hmacsha256";
					}
				}
				outEtm = parts[parts.length - 1].equals("etm@openssh.com");
				outMac = null;
				// A failure with the native provider is swallowed and the same call is tried once
				// more, this time letting its error out.
				if (Providers.current() instanceof NativeProvider) {
					try {
						outMac = Crypto.createMac(macName);
					} catch (Exception e) {}
				}
				if (outMac == null) {
					outMac = Crypto.createMac(macName);
				}
				Crypto.initMac(outMac, macKey);
				// The MAC length is taken in bits and turned into bytes; a -96 name cuts it to 96
				// bits. Example: hmac-sha1 gives 20 bytes, hmac-sha1-96 gives 12.
				outMacLength = Crypto.getMacLength(outMac);
				if (mac.indexOf("-96") > -1) {
					outMacLength = 96;
				}
				outMacLength /= 8;
			}
			if (compression.equals("zlib")) {
				compressor = new ZlibCompressor();
				compressBuffer = new byte[65536];
			} else {
				compressor = null;
				compressBuffer = null;
			}
			compressHeaderWritten = false;
		} catch (CryptoException e) {
			String message = "Error calculating encryption keyset: " + SshException.messageOf(e);
			throw new SshException(1006, message);
		}
	}

	// mode 0 = decryption, otherwise encryption
	protected CipherEngine createCipher(String name, int mode, byte[] key, byte[] iv) throws CryptoException {
		// Returns an engine for one direction and records its counter or nonce: inNonce for
		// encryption, outNonce for decryption.
		SymmetricAlgorithm cipher = null;
		int counterMode = 0;
		byte[] cipherIv = iv;
		if (name.endsWith("-gcm@openssh.com") && name.startsWith("aes")) {
			if (fipsMode) {
				throw new SshException(702, "Could not create symmetric algorithm: " + name + ". Not supported in FIPS mode.");
			}
			if (mode == 0) {
				// GCM keeps a copy of the IV as its nonce; FIPS mode refuses GCM and
				// ChaCha20-Poly1305 with 702.
				outNonce = (byte[]) iv.clone();
			} else {
				inNonce = (byte[]) iv.clone();
			}
			return new AeadCipher(key, cipherIv, 128, mode != 0, false);
		}
		if (name.toLowerCase().equals("chacha20-poly1305@openssh.com")) {
			if (fipsMode) {
				throw new SshException(702, "Could not create symmetric algorithm: " + name + ". Not supported in FIPS mode.");
			}
			if (mode == 0) {
				// ChaCha20-Poly1305 takes its nonce from the sequence number of its own direction,
				// widened to 8 bytes.
				outNonce = Util.longToBytes((long) (inSequence & ~0));
			} else {
				inNonce = Util.longToBytes((long) (outSequence & ~0));
			}
			return new AeadCipher(key, cipherIv, 128, mode != 0, true);
		}
		if (name.endsWith("-ctr")) {
			// CTR mode is built from the block cipher's encryptor and a local counter
			String baseName = name.substring(0, name.length() - 4);
			if (cipher == null) {
				cipher = Crypto.createCipher(baseName);
			}
			// Counter mode sets mode 2 without an IV, the other ciphers mode 1 with the IV; the
			// counter itself is kept in the nonce field and advanced by processCtr.
			Crypto.setCipherMode(cipher, 2);
			cipherIv = null;
			counterMode = 1;
		} else {
			if (cipher == null) {
				cipher = Crypto.createCipher(name);
			}
			Crypto.setCipherMode(cipher, 1);
		}
		Crypto.setPadding(cipher, 1);
		// In counter mode decryption also uses an encryptor, since the keystream is the same both
		// ways and XOR undoes it.
		if (mode == 0) {
			if (counterMode != 0) {
				outNonce = (byte[]) iv.clone();
				return cipher.createEncryptor(key, cipherIv);
			}
			// A null nonce tells processCtr to call the cipher directly.
			outNonce = null;
			return cipher.createDecryptor(key, cipherIv);
		}
		if (counterMode != 0) {
			inNonce = (byte[]) iv.clone();
		} else {
			inNonce = null;
		}
		return cipher.createEncryptor(key, cipherIv);
	}

	protected abstract void activateIncomingKeys() throws SshException;

	/**
	 * Mirror of initEncryption for the receiving side; it also sizes inMacReceived to the MAC
	 * length, 0 bytes without a MAC.
	 */
	protected void initDecryption(String cipher, byte[] iv, byte[] key, String mac, byte[] macKey, String compression) throws SshException {
		try {
			outNonce = null;
			decryptCipher = createCipher(cipher, 0, key, iv);
			decryptBlockSize = Crypto.getBlockSize(decryptCipher);
			if (cipher.equals("arcfour128") || cipher.equals("arcfour256")) {
				// arcfour128/256 discard the first 1536 bytes of keystream
				try {
					decryptCipher.process(new byte[1536], 0, 1536, new byte[1536], 0);
				} catch (Exception e) {}
			}
			if (mac.equals("none")) {
				inMac = null;
				inMacLength = 0;
			} else {
				String[] parts = Util.split(mac, "-");
				String macName = Util.joinRange("", parts, 0, 2);
				if (macName.equals("hmacsha2")) {
					if (parts.length >= 3 && !parts[2].equals("256")) {
						macName = "hmacsha" + parts[2];
					} else {
						macName = "hmacsha256";
					}
				}
				inEtm = parts[parts.length - 1].equals("etm@openssh.com");
				inMac = null;
				if (Providers.current() instanceof NativeProvider) {
					try {
						inMac = Crypto.createMac(macName);
					} catch (Exception e) {}
				}
				if (inMac == null) {
					inMac = Crypto.createMac(macName);
				}
				Crypto.initMac(inMac, macKey);
				inMacLength = Crypto.getMacLength(inMac);
				if (mac.indexOf("-96") > -1) {
					inMacLength = 96;
				}
				inMacLength /= 8;
			}
			inMacReceived = new byte[inMacLength];
			if (compression.equals("zlib")) {
				decompressor = new ZlibDecompressor();
				decompressBuffer = new byte[65536];
			} else {
				decompressor = null;
				decompressBuffer = null;
			}
			decompressHeaderChecked = false;
		} catch (CryptoException e) {
			String message = "Error calculating decryption keyset: " + SshException.messageOf(e);
			throw new SshException(1006, message);
		}
	}

	// With a counter the cipher encrypts counter blocks and the result is XORed with the input
	protected int processCtr(CipherEngine cipher, byte[] counter, byte[] input, int inOffset, int length, byte[] output, int outOffset) throws Exception {
		// Builds one counter block per needed block, advancing the counter each time, encrypts
		// them in one call and XORs the result over the input. Example: 20 bytes with a 16-byte
		// counter need 2 blocks and move the counter on by 2; the spare 12 keystream bytes are
		// dropped, so the callers here pass whole blocks.
		if (counter != null) {
			int blocks = (length + counter.length - 1) / counter.length;
			byte[] keystream = new byte[blocks * counter.length];
			for (int block = 0; block < blocks; block++) {
				System.arraycopy(counter, 0, keystream, counter.length * block, counter.length);
				incrementCounter(counter);
			}
			cipher.process(keystream, 0, keystream.length, keystream, 0);
			for (int i = 0; i < length; i++) {
				output[outOffset + i] = (byte) (keystream[i] ^ input[inOffset + i]);
			}
			return length;
		}
		return cipher.process(input, inOffset, length, output, outOffset);
	}

	/**
	 * Adds 1 to a big-endian counter with carry: 00 FF becomes 01 00, and all FF bytes wrap to all
	 * zero.
	 */
	public static void incrementCounter(byte[] counter) {
		for (int i = counter.length - 1; i >= 0; i--) {
			if ((counter[i] & 0xff) != 255) {
				counter[i]++;
				break;
			}
			counter[i] = 0;
		}
	}

	/**
	 * Type of the local host key, or 0 when there is no key with a private part.
	 */
	protected int getCertKeyType() {
		if (localKey != null && localKey.hasPrivateKey()) {
			return localKey.getKeyType();
		}
		return 0;
	}

	/**
	 * Builds the SSH public key blob: RSA writes e then n, DSA p, q, g and y, each as a signed
	 * integer that regains a leading zero when the top bit is set; Edwards keys write the raw
	 * public key; ECDSA writes the curve name inside the key type and on its own, then the point.
	 */
	protected static byte[] encodePublicKey(HostKey key) {
		ByteInput packet = new ByteInput();
		Object keyObject = toKeyObject(key, true);
		if (keyObject instanceof RsaKey) {
			RsaKey rsaKey = (RsaKey) keyObject;
			packet.writeString("ssh-rsa");
			packet.writeByteString(new BigInteger(1, rsaKey.publicExponent).toByteArray());
			packet.writeByteString(new BigInteger(1, rsaKey.modulus).toByteArray());
		} else if (keyObject instanceof KeyExchangeParams) {
			if (((KeyExchangeParams) keyObject).isEdwards()) {
				KeyExchangeParams edKey = (KeyExchangeParams) keyObject;
				packet.writeString(edKey.curve == 3 ? "ssh-ed25519" : "ssh-ed448");
				packet.writeByteString(edKey.publicKey);
			} else {
				KeyExchangeParams ecKey = (KeyExchangeParams) keyObject;
				String curveName = EcCurves.curveName(ecKey.curve);
				packet.writeString("ecdsa-sha2-" + curveName);
				packet.writeString(curveName);
				packet.writeByteString(ecKey.encodePoint(false));
			}
		} else {
			DsaKey dsaKey = (DsaKey) keyObject;
			packet.writeString("ssh-dss");
			packet.writeByteString(new BigInteger(1, dsaKey.p).toByteArray());
			packet.writeByteString(new BigInteger(1, dsaKey.q).toByteArray());
			packet.writeByteString(new BigInteger(1, dsaKey.g).toByteArray());
			packet.writeByteString(new BigInteger(1, dsaKey.y).toByteArray());
		}
		return packet.toByteArray();
	}

	/**
	 * Plain ssh-rsa or ssh-dss, or an EC or Edwards key, get a blob built from the key; any other
	 * algorithm uses the HostKey's own encoding.
	 */
	protected byte[] getPublicKeyBlob(String algorithm) {
		if (!Util.equalsNoCase("ssh-rsa", algorithm) && !Util.equalsNoCase("ssh-dss", algorithm) && getCertKeyType() != 3 && getCertKeyType() != 4) {
			return getHostKey().getEncoded();
		}
		return encodePublicKey(localKey);
	}

	/**
	 * Creates the local channel entry first, then requests the open and blocks for the answer.
	 */
	public SshChannel openTcpChannel(String host, int port, String originHost, int originPort) {
		SshChannel channel = createTcpChannel();
		sendTcpChannelOpen(channel, host, port, originHost, originPort);
		return channel;
	}

	public void sendTcpChannelOpen(SshChannel channel, String host, int port, String originHost, int originPort) {
		sendChannelOpen(channel, new Object[]{host, new Integer(port), originHost, new Integer(originPort)});
	}

	protected SshChannel openChannel(String type) {
		return openChannelWithArgs(type, (Object[]) null);
	}

	protected SshChannel openChannelWithArgs(String type, Object[] args) {
		SshChannel channel = createChannel(type);
		sendChannelOpen(channel, args);
		return channel;
	}

	/**
	 * Sends CHANNEL_OPEN with the local id, window and packet size and waits for confirmation or
	 * failure; on failure the entry is removed and 1020 raised.
	 */
	public void sendChannelOpen(SshChannel channel, Object[] args) {
		if (!isConnected()) {
			throw new SshException(1001, "Action impossible while not connected.");
		}
		String type = channel.getChannelType();
		ByteInput packet = createPacket((byte) 90);
		packet.writeString(type);
		packet.writeInt(channel.getLocalChannelId());
		packet.writeInt(channel.getLocalWindow());
		packet.writeInt(channel.getLocalMaxPacket());
		// Only the TCP forwarding types carry address arguments: host, port, origin host and
		// origin port, in that order.
		if (type.equalsIgnoreCase("direct-tcpip") || type.equalsIgnoreCase("forwarded-tcpip")) {
			packet.writeString((String) args[0]);
			packet.writeInt(((Integer) args[1]).intValue());
			packet.writeString((String) args[2]);
			packet.writeInt(((Integer) args[3]).intValue());
		}
		ByteInput reply = requestAny(packet, new byte[]{91, 92});
		switch (getMessageType(reply)) {
			case 91:
				{
					SshChannel opened = findChannel(reply, false);
					// With ignoreInvalidPackets set, a reply naming an unknown channel returns
					// quietly.
					if (opened == null) {
						break;
					}
					// After the recipient number read by findChannel come the peer's channel
					// number, its window read unsigned, and its maximum packet size.
					opened.setRemoteParams(reply.readInt(), reply.readUInt(4), reply.readInt());
					logInfo("Successfully opened \"" + opened.getChannelType() + "\" channel [" + opened.getId() + "].");
					onChannelOpened(opened);
					onChannelReadyToSend(opened);
					break;
				}
			case 92:
				{
					SshChannel failed = findChannel(reply, false);
					if (failed == null) {
						break;
					}
					channels.remove(failed.getId());
					throw new SshException(1020, "Could not open channel.");
				}
			default:
				break;
		}
	}

	public SshChannel createTcpChannel() {
		return createChannel("direct-tcpip");
	}

	/**
	 * Searches for a free id from nextChannelId, wrapping modulo maxChannelCount and raising 1020
	 * after a full cycle. Example with 1024 ids: if 1023 is taken the search goes on at 0.
	 */
	public SshChannel createChannel(String type) {
		int id = nextChannelId;
		while (Compat.get(channels, "" + id) != null) {
			id = (id + 1) % getMaxChannelCount();
			if (id == nextChannelId) {
				throw new SshException(1020, "No channels available.");
			}
		}
		// The next search starts at this id, which stays taken while its channel is open, so the
		// next call moves past it.
		nextChannelId = id;
		logInfo("Attempting to open \"" + type + "\" channel [" + id + "].");
		SshChannel channel = newChannel(this, type, "" + id);
		channel.setLocalParams(id, initialWindowSize, maxPacketSize);
		Compat.put(channels, "" + id, channel);
		return channel;
	}

	/**
	 * Answers a peer's CHANNEL_OPEN: reserves a free local id as createChannel does, asks
	 * onChannelOpenRequest whether to accept, then replies with confirmation or with failure
	 * reason 2.
	 */
	protected void acceptChannelOpen(ByteInput packet) {
		int id = nextChannelId;
		while (Compat.get(channels, "" + id) != null) {
			id = (id + 1) % getMaxChannelCount();
			if (id == nextChannelId) {
				throw new SshException(1020, "No channels available.");
			}
		}
		nextChannelId = id;
		String type = packet.readString();
		int remoteId = packet.readInt();
		long remoteWindow = packet.readInt();
		int remoteMaxPacket = packet.readInt();
		// Bytes after the fixed fields, such as forwarding addresses, are passed to the handler as
		// they are.
		byte[] extraData = packet.getBytes(packet.getPosition(), packet.getLength() - packet.getPosition());
		// One-element array lets the handler set the answer.
		boolean[] accepted = {false};
		onChannelOpenRequest("" + id, type, extraData, accepted);
		ByteInput reply;
		if (!accepted[0]) {
			reply = createPacket((byte) 92);
			reply.writeInt(remoteId);
			reply.writeInt(2);
			reply.writeString("Connection denied by software.");
			reply.writeString("");
		} else {
			SshChannel channel = newChannel(this, type, "" + id);
			// Channels opened by the peer get a fixed local window and packet size, not the
			// configured ones.
			channel.setLocalParams(nextChannelId, 1048576, 16384);
			channel.setRemoteParams(remoteId, remoteWindow, remoteMaxPacket);
			Compat.put(channels, "" + id, channel);
			reply = createPacket((byte) 91);
			reply.writeInt(channel.getRemoteChannelId());
			reply.writeInt(channel.getLocalChannelId());
			reply.writeInt(channel.getLocalWindow());
			reply.writeInt(channel.getLocalMaxPacket());
			onChannelOpened(channel);
		}
		sendPacket(reply);
	}

	protected SshChannel newChannel(SshTransport transport, String type, String id) {
		return new SshChannel(transport, type, "" + id);
	}

	protected SshChannel getChannel(String id) {
		if (!channels.containsKey(id)) {
			throw new SshException(1021, "Invalid channel id.");
		}
		return (SshChannel) Compat.get(channels, id);
	}

	/**
	 * Reads the recipient channel number and looks it up. For data messages it charges the whole
	 * packet length to the local window and refills the window once it is 0 or below, unless a
	 * re-key is running or the channel refuses data; NEWKEYS later refills windows left empty.
	 */
	protected SshChannel findChannel(ByteInput packet, boolean consumesWindow) {
		String id = "" + packet.readInt();
		if (!channels.containsKey(id)) {
			if (ignoreInvalidPackets) {
				return null;
			}
			throw new SshException(1023, "Received channel message with an invalid channel id.");
		}
		SshChannel channel = (SshChannel) Compat.get(channels, id);
		if (consumesWindow) {
			channel.consumeLocalWindow(packet.getLength());
			if (channel.getLocalWindow() <= 0 && !rekeyInProgress && isKexComplete() && channel.isAcceptData()) {
				adjustWindow(channel);
			}
		}
		return channel;
	}

	/**
	 * Sends a window increase back up to initialWindowSize. Example: at -100 the increase is
	 * 1048676 with the default size.
	 */
	protected void adjustWindow(SshChannel channel) {
		int increase = initialWindowSize - channel.getLocalWindow();
		ByteInput packet = createPacket((byte) 93);
		packet.writeInt(channel.getRemoteChannelId());
		packet.writeInt(increase);
		sendPacket(packet);
		channel.addLocalWindow(increase);
	}

	public void closeChannel(SshChannel channel) {
		if (sendEofBeforeClose) {
			channel.sendEof();
		}
		channel.close();
	}

	/**
	 * Blocks until SERVICE_ACCEPT arrives.
	 */
	protected void requestService(String service) {
		logInfo("Requesting service: \"" + service + "\".");
		ByteInput packet = createPacket((byte) 5);
		packet.writeString(service);
		request(packet, (byte) 6);
		logInfo("Service request \"" + service + "\" accepted.");
	}

	/**
	 * Wraps chooseAlgorithm, turning no match into 1003 with the peer's list in the message.
	 */
	private String negotiate(String[] local, String[] remote, String kind) {
		String chosen = chooseAlgorithm(local, remote);
		if (chosen == null) {
			String message = "Could not negotiate " + kind + " algorithm. Remote host supports the following algorithms: \""
					+ Util.joinWith(remote, ",") + "\".";
			throw new SshException(1003, message);
		}
		logInfo("Selected " + kind + " algorithm: \"" + chosen + "\".");
		return chosen;
	}

	protected abstract String chooseAlgorithm(String[] local, String[] remote);

	/**
	 * Walks the local list in preference order and returns the first entry the peer also offers,
	 * ignoring case. Example: local a,b and offered B,a give a.
	 */
	protected static String findFirstMatch(String[] preferred, String[] offered) {
		for (int i = 0; i < preferred.length; i++) {
			for (int j = 0; j < offered.length; j++) {
				if (Util.equalsNoCase(preferred[i], offered[j])) {
					return preferred[i];
				}
			}
		}
		return null;
	}

	/**
	 * Incoming packets keep the type byte at index 0 of their payload.
	 */
	public static int getMessageType(ByteInput packet) {
		return packet.byteAt(0);
	}

	/**
	 * Adds to the peer's window, sends data the channel held back, and in non-blocking mode clears
	 * the window flag and tells the owner it can write again.
	 */
	protected void onWindowAdjust(SshChannel channel, int increase) {
		channel.addRemoteWindow(increase);
		flushPendingData(channel);
		if (channel.getRemoteWindow() > 0L && getTimeout() == 0) {
			channel.setBlockFlags(channel.getBlockFlags() & ~1);
			if (channel.isWritable()) {
				onChannelReadyToSend(channel);
			}
		}
	}

	/**
	 * Sends held-back data in chunks until it is gone or nextChunkSize returns 0, as when the
	 * window is used up; the rest stays pending.
	 */
	private void flushPendingData(SshChannel channel) {
		int length = channel.getPendingData().length;
		while (length > 0) {
			int chunk = channel.nextChunkSize(length, maxPacketSize);
			if (chunk <= 0) {
				return;
			}
			sendChannelDataPacket(channel, channel.getPendingData(), 0, chunk);
			if (length > chunk) {
				channel.setPendingData(channel.getPendingData(), chunk, length - chunk);
				length = channel.getPendingData().length;
				continue;
			}
			channel.setPendingData(Buffers.EMPTY, 0, 0);
			length = 0;
		}
	}

	/**
	 * Non-blocking: the buffer is emptied before the write because sendRawNonBlocking puts any
	 * unwritten rest back, and a block is reported as 1130 so callers can tell it from a block on
	 * the new packet. Blocking: written in full, then cleared.
	 */
	private void flushPendingOutput(boolean nonBlocking) {
		if (pendingOutput.size() > 0) {
			if (nonBlocking) {
				try {
					byte[] data = pendingOutput.toByteArray();
					pendingOutput.clear();
					sendRawNonBlocking(data, data.length);
				} catch (SshException e) {
					if (e.getCode() == 135) {
						throw new SshException(1130, "operation would block");
					}
					throw e;
				}
			} else {
				sendAll(pendingOutput.toByteArray(), 1);
				pendingOutput.clear();
			}
		}
	}

	// reason 1 clears the "would block" flag, reason 2 the key re-exchange flag
	void resumeChannels(int reason) {
		try {
			flushPendingOutput(true);
		} catch (SshException e) {
			if (e.getCode() == 135) {
				return;
			}
			throw e;
		}
		ItemIterator keys = Compat.keys(channels);
		while (keys.hasNext()) {
			SshChannel channel = (SshChannel) Compat.get(channels, keys.next());
			if (reason == 1) {
				channel.setBlockFlags(channel.getBlockFlags() & ~4);
			} else if (reason == 2) {
				channel.setBlockFlags(channel.getBlockFlags() & ~2);
			}
			if (channel.isWritable()) {
				onChannelReadyToSend(channel);
			}
		}
	}

	/**
	 * Handles connection-level messages and returns true when one is consumed; false leaves the
	 * packet for readPacket and waitForPacket. Every incoming packet pushes the keep-alive
	 * deadline forward and resets the unanswered count.
	 */
	protected boolean handlePacket(ByteInput packet) {
		SshChannel channel = null;
		nextKeepAliveTime = System.currentTimeMillis() + getKeepAliveInterval() * 1000;
		keepAliveCount = 0;
		// During a local re-key only the peer's KEXINIT is processed; it ends the re-key flag and
		// restarts the exchange at state 0, and everything else waits in the queue.
		if (rekeyInProgress && getMessageType(packet) == 20) {
			kexState = 0;
			rekeyInProgress = false;
		} else if (rekeyInProgress) {
			return false;
		}
		switch (getMessageType(packet)) {
			case 1:
				{
					int reason = packet.readInt();
					String description = packet.readString();
					packet.readString();
					logInfo("Disconnected: [" + reason + "] " + description);
					closeConnection(false, false);
					break;
				}
			case 2:
				break;
			case 20:
				// A KEXINIT after completion is a re-key started by the peer, so ours is sent
				// first; in state 0 ours already went out. Any other state is a protocol error.
				if (kexState == 4) {
					logInfo("Server requested renegotiation of SSH session keys. Beginning key exchange.");
					sendKexInit();
				} else if (kexState != 0) {
					throw new SshException(13003, "Received unexpected message SSH_MSG_KEXINIT during kex exchange.");
				}
				readKexInit(packet);
				kexState = 1;
				break;
			case 21:
				{
					// NEWKEYS is only valid in state 3; incoming keys switch now, and outgoing
					// keys too when initialKexPending is set.
					if (kexState != 3) {
						throw new SshException(13003, "Received unexpected message SSH_MSG_NEWKEYS.");
					}
					activateIncomingKeys();
					if (initialKexPending) {
						activateOutgoingKeys();
					}
					logInfo("Key exchange complete.");
					if (authenticated && serverCompressionName.equals("zlib@openssh.com")) {
						enableDelayedCompression();
					}
					// Completion resets the byte count, unblocks channels that waited on the key
					// exchange, refills windows left empty during it, and replays queued packets.
					kexState = 4;
					bytesSinceRekey = 0L;
					resumeChannels(2);
					ItemIterator values = Compat.iterate(channels.values());
					while (values.hasNext()) {
						SshChannel open = (SshChannel) values.next();
						if (open.getLocalWindow() <= 0) {
							adjustWindow(open);
						}
					}
					processQueuedPackets();
					break;
				}
			case 80:
				{
					// Only keep-alive global requests are answered here, with REQUEST_FAILURE when
					// a reply is wanted; other requests are rewound so the reader sees them from
					// the start.
					int position = packet.getPosition();
					String request = packet.readString();
					boolean wantReply = packet.readBoolean();
					if (Util.equalsNoCase(request, "keepalive@openssh.com")) {
						if (wantReply) {
							sendPacket(createPacket((byte) 82));
						}
						break;
					}
					packet.setPosition(position);
					return false;
				}
			case 90:
				// Incoming channel opens are only taken after authentication.
				if (!authenticated) {
					return false;
				}
				acceptChannelOpen(packet);
				try {
					// Looks up the channel just accepted; if the open was denied no channel exists
					// under that id and the lookup error goes to fireError.
					channel = getChannel(nextChannelId + "");
					if (getDefaultChannelIdleTimeout() > 0) {
						channel.setIdleTimeout(getDefaultChannelIdleTimeout());
						channel.setIdleDeadline(System.currentTimeMillis() + channel.getIdleTimeout() * idleTimeUnit);
					}
				} catch (SshException e) {
					fireError(e);
				}
				if (channel != null) {
					onChannelReadyToSend(channel);
				}
				break;
			case 93:
				{
					SshChannel target = findChannel(packet, false);
					if (target != null) {
						onWindowAdjust(target, packet.readInt());
					}
					break;
				}
			case 94:
				{
					// Channel data before key exchange completes is left in the queue.
					if (kexState != 4) {
						return false;
					}
					SshChannel target = findChannel(packet, true);
					if (target != null) {
						if (target.getIdleTimeout() > 0) {
							target.setIdleDeadline(System.currentTimeMillis() + target.getIdleTimeout() * idleTimeUnit);
						}
						// Data goes to the channel's own buffer when it has one, else to raw
						// handling, else to onChannelData.
						if (target.getReadBufferSize() > 0) {
							target.queueData(packet.readByteString());
							break;
						}
						if (target.rawDataMode) {
							target.handleRawData(packet);
							break;
						}
						onChannelData(target, packet);
					}
					break;
				}
			case 95:
				{
					SshChannel target = findChannel(packet, true);
					if (target != null) {
						onChannelExtendedData(target, packet);
					}
					break;
				}
			case 96:
				{
					SshChannel target = findChannel(packet, false);
					if (target == null) {
						break;
					}
					logInfo("Reached end of data channel [" + target.getId() + "].");
					onChannelEof(target);
					break;
				}
			case 97:
				{
					SshChannel target = findChannel(packet, false);
					if (target == null) {
						break;
					}
					closeChannel(target);
					channels.remove("" + target.getLocalChannelId());
					logInfo("SSH channel [" + target.getId() + "] closed.");
					onChannelClosed(target);
					break;
				}
			case 98:
				{
					SshChannel target = findChannel(packet, false);
					if (target == null) {
						break;
					}
					String request = packet.readString();
					boolean wantReply = packet.readBoolean();
					boolean[] accepted = {false};
					boolean isKeepAlive = request.equalsIgnoreCase("keepalive@openssh.com");
					// With puttyCompatible, a winadj request sets the re-key threshold to 0, which
					// turns threshold re-keying off; keep-alives are accepted; other requests go
					// to the subclass.
					if (puttyCompatible && request.equalsIgnoreCase("winadj@putty.projects.tartarus.org")) {
						rekeyThreshold = 0L;
					} else if (isKeepAlive) {
						accepted[0] = true;
					} else {
						onChannelRequest(target, request, packet, accepted);
					}
					// Replies CHANNEL_SUCCESS or CHANNEL_FAILURE to the peer's channel number only
					// when it asked for a reply.
					if (wantReply) {
						ByteInput reply;
						if (accepted[0]) {
							reply = createPacket((byte) 99);
						} else {
							reply = createPacket((byte) 100);
						}
						reply.writeInt(target.getRemoteChannelId());
						target.sendReply(reply);
					}
					// The accepted hook runs after the reply has been sent.
					if (accepted[0] && !isKeepAlive) {
						onChannelRequestAccepted(target, request, packet);
					}
					break;
				}
			default:
				return false;
		}
		return true;
	}

	/**
	 * Replays queued packets from the front until one is not consumed; that one stays at the head.
	 * REQUEST_FAILURE packets are dropped as well.
	 */
	private void processQueuedPackets() {
		synchronized (lock) {
			while (pendingPackets.size() > 0) {
				boolean keep = false;
				try {
					ByteInput packet = (ByteInput) pendingPackets.elementAt(0);
					if (handlePacket(packet) || getMessageType(packet) == 82) {
						continue;
					}
					keep = true;
				} finally {
					if (!keep) {
						pendingPackets.removeElementAt(0);
					}
				}
				return;
			}
		}
	}

	/**
	 * Switches on zlib in both directions after authentication, then feeds bytes held back in
	 * delayedInput through the reader and resumes reading.
	 */
	protected void enableDelayedCompression() {
		decompressor = new ZlibDecompressor();
		decompressBuffer = new byte[65536];
		decompressHeaderChecked = false;
		compressor = new ZlibCompressor();
		compressBuffer = new byte[65536];
		compressHeaderWritten = false;
		if (delayedInput.size() > 0) {
			onDataReceived(delayedInput.toByteArray(), false);
			delayedInput.clear();
		}
		setReadEnabled(true);
	}

	/**
	 * Copies bytes into inBuffer and decrypts what it can: AEAD handles everything new at once,
	 * other ciphers only whole blocks. Example with block size 16 and 37 undecrypted bytes: 32 are
	 * decrypted and 5 wait for more input.
	 */
	private void appendInput(byte[] data, int offset, int length) throws Exception {
		try {
			System.arraycopy(data, offset, inBuffer, inRead, length);
		} catch (Exception e) {
			String message = "Packet processing failed: " + SshException.messageOf(e);
			throw new SshException(e, 1015, message);
		}
		inRead += length;
		if (isAeadIn()) {
			inDecrypted += ((AeadCipher) decryptCipher).processPacket(outNonce, inBuffer, inDecrypted, inRead - inDecrypted, inBuffer, inDecrypted);
			return;
		}
		if (decryptCipher != null) {
			// only whole blocks can be decrypted
			int decryptable = (inRead - inDecrypted) / decryptBlockSize * decryptBlockSize;
			if (decryptable > 0) {
				try {
					inDecrypted += processCtr(decryptCipher, outNonce, inBuffer, inDecrypted, decryptable, inBuffer, inDecrypted);
				} catch (Exception e) {
					String message = "Packet decryption failed: " + SshException.messageOf(e);
					throw new SshException(1015, message);
				}
			}
		}
	}

	// Read states: 0 = start, 1 = header, 2 = body, 3 = MAC, 4 = encrypt-then-MAC length
	@Override
	public void onDataReceived(byte[] data, boolean lastChunk) {
		try {
			if (debugLogging) {
				debug("Received " + data.length + " bytes:\r\n" + hexDump(data));
				debug(new StringBuilder().append("Parameters:\r\n  SingleLineMode:  ").append(isSingleLineMode()).append("\r\n")
						.append("  ProcessState:    ").append(readState).append("\r\n").append("  InRead:          ")
						.append(inRead).append("\r\n").append("  InDecrypted:     ").append(inDecrypted).append("\r\n")
						.append("  InPacketLength:  ").append(inPacketLength).append("\r\n").append("  BlockSize:       ")
						.append(decryptBlockSize).append("\r\n").append("  InMacLength:     ").append(inMacLength).append("\r\n")
						.append("  InMacIndex:      ").append(inMacIndex).append("\r\n").toString());
			}
			// Input is ignored while the version line is being read.
			if (isSingleLineMode()) {
				return;
			}
			int remaining = data.length;
			int offset = 0;
			while (remaining > 0) {
				switch (readState) {
					// Starts a packet: clears counters and, for ETM, feeds the sequence number to
					// the MAC before any packet bytes.
					case 0:
						inMacIndex = 0;
						inDecrypted = 0;
						inRead = 0;
						inPacketLength = 0;
						if (inEtm) {
							inMac.reset();
							byte[] sequence = Util.intToBytes(inSequence);
							inMac.process(sequence, 0, sequence.length, sequence, 0);
							readState = 4;
							continue;
						}
						readState = 1;
						continue;
					case 1:
						{
							// Reads the first cipher block, or 4 bytes for AEAD, to learn the
							// length. Example: with block size 8 it waits for 8 bytes, then a
							// length field of 20 gives inPacketLength 24.
							int headerSize = isAeadIn() ? 4 : decryptBlockSize;
							int count = Math.min(remaining, headerSize - inRead);
							appendInput(data, offset, count);
							offset += count;
							remaining -= count;
							if (inRead < headerSize) {
								continue;
							}
							if (isAeadIn()) {
								inPacketLength = ((AeadCipher) decryptCipher).getPacketLength();
							} else {
								inPacketLength = Util.getInt(inBuffer, 0) + 4;
							}
							if (debugLogging) {
								debug("Header Read(" + inRead + ") bytes, Decrypted(" + inDecrypted + ") bytes:\r\n" + hexDumpRange(inBuffer, 0, inRead)
										+ "\r\nPacket Length: " + inPacketLength);
							}
							// Must be at least the header bytes already read and at most
							// max(initialWindowSize, maxPacketSize) + 65536, which is 1114112 with
							// the defaults.
							checkPacketLength(inPacketLength, Math.max(inRead, 5));
							// Grows the buffer to fit, keeping the bytes read so far.
							if (inPacketLength > inBuffer.length) {
								byte[] grown = new byte[inPacketLength];
								System.arraycopy(inBuffer, 0, grown, 0, inRead);
								inBuffer = grown;
							}
							// Falls through to state 2 to read the body from the same data.
							readState = 2;
						}
					case 2:
						{
							int count = Math.min(remaining, inPacketLength - inRead);
							// ETM MACs the ciphertext, so the bytes go to the MAC before
							// appendInput decrypts them in place.
							if (inEtm) {
								inMac.process(data, offset, count, data, offset);
							}
							appendInput(data, offset, count);
							offset += count;
							remaining -= count;
							if (debugLogging) {
								debug("Body Read(" + inRead + ") bytes, Decrypted(" + inDecrypted + ") bytes:\r\n" + hexDumpRange(inBuffer, 0, inRead));
							}
							if (inRead < inPacketLength) {
								continue;
							}
							// Body complete; leaves the switch to collect the MAC.
							readState = 3;
							break;
						}
					case 4:
						{
							// The ETM length field arrives in clear: it is both MAC-ed and stored,
							// and counted as decrypted since it is never encrypted.
							int count = Math.min(4 - inRead, remaining);
							inMac.process(data, offset, count, inBuffer, inRead);
							inRead += count;
							inDecrypted += count;
							remaining -= count;
							offset += count;
							if (inRead < 4) {
								continue;
							}
							inPacketLength = Util.getInt(inBuffer, 0) + 4;
							if (debugLogging) {
								debug("ETM Header Read(" + inRead + ") bytes, Packet Length: " + inPacketLength);
							}
							checkPacketLength(inPacketLength, 5);
							// Buffer sized exactly to the packet, keeping the 4 length bytes.
							byte[] resized = new byte[inPacketLength];
							System.arraycopy(inBuffer, 0, resized, 0, 4);
							inBuffer = resized;
							readState = 2;
							continue;
						}
					default:
						break;
				}
				// Collects MAC bytes that follow the packet; a MAC split across calls resumes at
				// inMacIndex.
				if (inMacLength > 0) {
					int count = Math.min(remaining, inMacLength - inMacIndex);
					System.arraycopy(data, offset, inMacReceived, inMacIndex, count);
					inMacIndex += count;
					offset += count;
					remaining -= count;
				}
				if (inMacIndex < inMacLength) {
					continue;
				}
				// Without ETM the MAC covers the sequence number and the decrypted packet; with
				// ETM it was fed along the way. A single mismatched byte raises 1015.
				if (inMac != null) {
					if (!inEtm) {
						inMac.reset();
						byte[] sequence = Util.intToBytes(inSequence);
						inMac.process(sequence, 0, sequence.length, sequence, 0);
						inMac.process(inBuffer, 0, inPacketLength, inBuffer, 0);
					}
					inMac.doFinal(ByteArrays.EMPTY, 0, 0);
					byte[] expected = Crypto.getMac(inMac);
					for (int i = 0; i < inMacLength; i++) {
						if (expected[i] != inMacReceived[i]) {
							String message = "SSH packet verification failed: HMAC mismatch (sequence number " + inSequence + ").";
							throw new SshException(1015, message);
						}
					}
				}
				// The sequence number advances for every packet, with or without a MAC.
				inSequence++;
				// The payload leaves out the 5 header bytes, the padding counted by byte 4 and,
				// for AEAD, the 16-byte tag. Example: inPacketLength 24 with padding 9 leaves 10
				// bytes.
				byte[] payload = Util.copyOf(inBuffer, 5, inPacketLength - 5 - (inBuffer[4] & 0xff) - (isAeadIn() ? 16 : 0));
				int position = 0;
				if (decompressor != null) {
					// The zlib header on the first compressed payload is checked once: deflate
					// method, window size limit, no preset dictionary, and the two header bytes as
					// a number divisible by 31.
					if (!decompressHeaderChecked) {
						String error = null;
						int cmf = payload[position++] & 0xff;
						int flags = payload[position++] & 0xff;
						if ((cmf & 0xf) != 8) {
							error = "Unsupported compression algorithm, or stream is not in zlib format.";
						} else if (cmf > 127) {
							error = "Unsupported LZ77 window size.";
						} else if ((flags & 0x20) == 32) {
							error = "Dictionaries are not supported.";
						} else if (((cmf << 8) + flags) % 31 != 0) {
							error = "FCHECK value is incorrect.";
						}
						if (error != null) {
							throw new SshException(1016, error);
						}
						decompressHeaderChecked = true;
					}
					decompressor.setInput(payload, position, payload.length - position);
					int produced = 0;
					// Decompresses the whole payload, growing the output by 64 KiB whenever it
					// fills.
					do {
						if (decompressBuffer.length == produced) {
							byte[] grown = new byte[produced + 65536];
							System.arraycopy(decompressBuffer, 0, grown, 0, produced);
							decompressBuffer = grown;
						}
						produced += decompressor.decompress(decompressBuffer, produced, decompressBuffer.length - produced);
					} while (decompressor.getRemaining() > 0);
					payload = Util.copyOf(decompressBuffer, 0, produced);
				}
				readState = 0;
				ByteInput packet = new ByteInput(payload);
				// Skips the type byte so handlers read fields directly.
				packet.readByte();
				logPacket(packet, false);
				// Unconsumed packets are queued, except REQUEST_SUCCESS and REQUEST_FAILURE, which
				// are dropped here.
				if (!handlePacket(packet) && getMessageType(packet) != 81 && getMessageType(packet) != 82) {
					pendingPackets.addElement(packet);
				}
				Compat.notifyWaiters(lock);
				// Delayed compression starts right after SSH_MSG_USERAUTH_SUCCESS
				if (pendingPackets.size() > 0 && serverCompressionName.equals("zlib@openssh.com") && getMessageType(packet) == 52) {
					// Bytes after that packet belong to the compressed stream, so they are held in
					// delayedInput and reading stops until enableDelayedCompression.
					if (remaining > 0) {
						delayedInput.appendRange(data, offset, data.length);
					}
					setReadEnabled(false);
					return;
				}
				// Counts the packet toward the re-key threshold; once it is reached and no send or
				// re-key is running, a KEXINIT goes out and kexState is kept at 4 with
				// rekeyInProgress set, so outgoing traffic waits while the exchange runs.
				if (kexState == 4) {
					bytesSinceRekey += (long) inPacketLength;
					if (bytesSinceRekey >= this.rekeyThreshold && this.rekeyThreshold > 0L && !rekeyInProgress && !sending) {
						logInfo("Key renegotiation threshold exceeded. Beginning key renegotiation.");
						sendKexInit();
						rekeyInProgress = true;
						kexState = 4;
					}
				}
			}
		} catch (Exception e) {
			fireError(e instanceof SshException ? e : new SshException(e));
		}
	}

	private void checkPacketLength(int length, int minimum) {
		int limit = Math.max(initialWindowSize, maxPacketSize) + 65536;
		if (length < minimum || length > limit) {
			throw new SshException(1015, "Invalid SSH packet length: " + length + ".");
		}
	}

	private boolean isAeadOut() {
		return encryptCipher instanceof AeadCipher;
	}

	private boolean isAeadIn() {
		return decryptCipher instanceof AeadCipher;
	}

	/**
	 * Names of the ciphers negotiated without a MAC.
	 */
	private boolean isAeadCipher(String cipher) {
		return cipher.equals("aes128-gcm@openssh.com") || cipher.equals("aes256-gcm@openssh.com")
				|| cipher.equals("chacha20-poly1305@openssh.com");
	}

	// Replaces the password of a "password" userauth request with '*' for logging
	private byte[] maskPassword(byte[] data, int offset) {
		byte[] copy = new byte[data.length];
		System.arraycopy(data, 0, copy, 0, copy.length);
		ByteInput packet = new ByteInput(copy);
		// Skips to the request: type byte, user name, service, method. For the password method the
		// change flag is skipped and the password bytes are overwritten with '*' in a copy;
		// otherwise the input is returned.
		packet.skip(offset);
		packet.readByte();
		packet.readString();
		packet.readString();
		if (packet.remaining() == 0) {
			return data;
		}
		if (!packet.readString().equals("password")) {
			return data;
		}
		packet.readBoolean();
		int length = packet.readInt();
		for (int i = 0; i < length; i++) {
			copy[packet.getPosition() + i] = 42;
		}
		return copy;
	}

	/**
	 * Level 2 logs the type line, level 3 adds the hex bytes.
	 */
	private void logPacket(ByteInput packet, boolean outgoing) {
		if (logLevel > 1) {
			writeLog(logLevel, describePacket(packet, outgoing, logLevel == 3), "Info");
		}
	}

	private void logAlgorithms(boolean local, String[] kex, String[] hostKey, String[] ciphers, String[] macs, String[] compression) {
		if (logLevel >= 2) {
			String header = local ? "Local Key Exchange Algorithms: " : "Remote Key Exchange Algorithms: ";
			String text = header + "\r\n    Key exchange algorithms: \r\n        " + Util.joinWith(kex, ",\r\n        ");
			text = text + "\r\n    Server host key algorithms: \r\n        " + Util.joinWith(hostKey, ",\r\n        ");
			text = text + "\r\n    Encryption algorithms: \r\n        " + Util.joinWith(ciphers, ",\r\n        ");
			text = text + "\r\n    MAC algorithms: \r\n        " + Util.joinWith(macs, ",\r\n        ");
			log(2, text + "\r\n    Compression algorithms: \r\n        " + Util.joinWith(compression, ",\r\n        "));
		}
	}

	/**
	 * Outgoing packets carry 5 header bytes before the type, incoming ones do not. Password
	 * requests are masked when masking is on, and channel data hex is left out when logChannelData
	 * is off.
	 */
	private String describePacket(ByteInput packet, boolean outgoing, boolean withBytes) {
		TextBuilder text = new TextBuilder();
		int offset = outgoing ? 5 : 0;
		byte[] bytes = packet.getBuffer();
		if (isMaskSensitiveData() && bytes[offset] == 50) {
			bytes = maskPassword(bytes, offset);
		}
		String name = "Unknown";
		switch (bytes[offset]) {
			case 1:
				name = "SSH_MSG_DISCONNECT";
				break;
			case 2:
				name = "SSH_MSG_IGNORE";
				break;
			case 3:
				name = "SSH_MSG_UNIMPLEMENTED";
				break;
			case 4:
				name = "SSH_MSG_DEBUG";
				break;
			case 5:
				name = "SSH_MSG_SERVICE_REQUEST";
				break;
			case 6:
				name = "SSH_MSG_SERVICE_ACCEPT";
				break;
			case 20:
				name = "SSH_MSG_KEXINIT";
				break;
			case 21:
				name = "SSH_MSG_NEWKEYS";
				break;
			case 30:
				name = "SSH_MSG_KEXDH_INIT";
				break;
			case 31:
				name = "SSH_MSG_KEXDH_REPLY";
				break;
			case 32:
				name = "SSH_MSG_KEX_DH_GEX_INIT";
				break;
			case 33:
				name = "SSH_MSG_KEX_DH_GEX_REPLY";
				break;
			case 34:
				name = "SSH_MSG_KEX_DH_GEX_REQUEST";
				break;
			case 50:
				name = "SSH_MSG_USERAUTH_REQUEST";
				break;
			case 51:
				name = "SSH_MSG_USERAUTH_FAILURE";
				break;
			case 52:
				name = "SSH_MSG_USERAUTH_SUCCESS";
				break;
			case 53:
				name = "SSH_MSG_USERAUTH_BANNER";
				break;
			case 60:
				name = "SSH_MSG_USERAUTH_PK_OK (or SSH_MSG_USERAUTH_INFO_REQUEST)";
				break;
			case 61:
				name = "SSH_MSG_USERAUTH_INFO_RESPONSE";
				break;
			case 63:
				name = "SSH_MSG_USERAUTH_GSSAPI_EXCHANGE_COMPLETE";
				break;
			case 64:
				name = "SSH_MSG_USERAUTH_GSSAPI_ERROR";
				break;
			case 65:
				name = "SSH_MSG_USERAUTH_GSSAPI_ERRTOK";
				break;
			case 66:
				name = "SSH_MSG_USERAUTH_GSSAPI_MIC";
				break;
			case 80:
				name = "SSH_MSG_GLOBAL_REQUEST";
				break;
			case 81:
				name = "SSH_MSG_REQUEST_SUCCESS";
				break;
			case 82:
				name = "SSH_MSG_REQUEST_FAILURE";
				break;
			case 90:
				name = "SSH_MSG_CHANNEL_OPEN";
				break;
			case 91:
				name = "SSH_MSG_CHANNEL_OPEN_CONFIRMATION";
				break;
			case 92:
				name = "SSH_MSG_CHANNEL_OPEN_FAILURE";
				break;
			case 93:
				name = "SSH_MSG_CHANNEL_WINDOW_ADJUST";
				break;
			case 94:
				name = "SSH_MSG_CHANNEL_DATA";
				break;
			case 95:
				name = "SSH_MSG_CHANNEL_EXTENDED_DATA";
				break;
			case 96:
				name = "SSH_MSG_CHANNEL_EOF";
				break;
			case 97:
				name = "SSH_MSG_CHANNEL_CLOSE";
				break;
			case 98:
				name = "SSH_MSG_CHANNEL_REQUEST";
				break;
			case 99:
				name = "SSH_MSG_CHANNEL_SUCCESS";
				break;
			case 100:
				name = "SSH_MSG_CHANNEL_FAILURE";
				break;
			default:
				break;
		}
		if (bytes[offset] == 94 && !logChannelData) {
			withBytes = false;
		}
		// Pads after the number so names line up: type 5 gets two spaces, 20 one, 100 none.
		String spacing = bytes[offset] >= 100 ? "" : bytes[offset] >= 10 ? " " : "  ";
		text.format("[SSH] %s packet type (%d)%s%s.", outgoing ? "Outgoing" : "Incoming", Byte.valueOf(bytes[offset]), spacing, name);
		if (withBytes) {
			text.append("\r\n");
			text.appendHex(bytes, offset, packet.getLength() - offset);
		}
		return text.build();
	}

	private void debug(String message) {
		if (debugLogging) {
			if (!message.endsWith("\r\n")) {
				message = message + "\r\n";
			}
			onLogMessage("[Debug] " + message);
		}
	}

	private String hexDump(byte[] data) {
		return hexDumpRange(data, 0, data.length);
	}

	/**
	 * 16 bytes per line, clamped to the array end.
	 */
	private String hexDumpRange(byte[] data, int offset, int length) {
		StringBuffer buffer = new StringBuffer();
		int position = offset;
		int end = Math.min(data.length, offset + length);
		while (position < end) {
			for (int column = 0; column < 16 && position < end; column++, position++) {
				buffer.append(Util.toHex(data[position], 1, true));
				buffer.append(" ");
			}
			buffer.append("\r\n");
		}
		return buffer.toString();
	}

	// connected and logged in
	public boolean isSessionActive() {
		return isConnected() && authenticated;
	}

	// a packet may be sent unless keys are being exchanged on a live connection
	public boolean isReady() {
		return !isConnected() || (isKexComplete() && !rekeyInProgress);
	}

	public void log(String message) {
		logInfo(message);
	}

	public void logInfo(String message) {
		log(1, message);
	}

	/**
	 * The log level filters only writeLog; onLogMessage gets every message.
	 */
	public void log(int level, String message) {
		logAt(level, message, "Info");
		onLogMessage(message);
	}

	public void logAt(int level, String message, String category) {
		if (level > logLevel) {
			return;
		}
		writeLog(level, message, category);
	}

	protected static boolean isX509Algorithm(String algorithm) {
		if (Util.isEmpty(algorithm)) {
			return false;
		}
		return algorithm.equalsIgnoreCase("x509v3-sign-rsa") || algorithm.equalsIgnoreCase("x509v3-sign-dss");
	}

	@Override
	public void onDisconnected(int code, String description) {
		// Drops kexState so isKexComplete is false until a new exchange ends.
		super.onDisconnected(code, description);
		keepAliveCount = 0;
		kexState = 0;
	}

	@Override
	public void onConnected(int code, String description) {
		super.onConnected(code, description);
		keepAliveCount = 0;
	}

	@Override
	public void onWritable() {
		// Socket writable again: flushes pending output and clears the would-block flag on the
		// channels.
		resumeChannels(1);
	}

	protected abstract void onChannelClosed(SshChannel channel);

	protected abstract void onChannelData(SshChannel channel, ByteInput packet);

	protected abstract void onChannelOpenRequest(String channelId, String type, byte[] extraData, boolean[] accepted);

	protected abstract void onChannelOpened(SshChannel channel);

	protected abstract void onChannelRequest(SshChannel channel, String request, ByteInput packet, boolean[] accepted);

	protected abstract void onChannelRequestAccepted(SshChannel channel, String request, ByteInput packet);

	protected abstract void onLogMessage(String message);

	protected void onChannelEof(SshChannel channel) {}

	protected void onChannelExtendedData(SshChannel channel, ByteInput packet) {}

	protected void onChannelReadyToSend(SshChannel channel) {}
}
