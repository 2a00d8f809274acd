/*
 * Implements the client side of SSH on top of SshTransport: connecting, key exchange, host key
 * checks, user authentication, channel requests and automatic reconnection. A connect goes through
 * setConnected(true) and resetConnection. That method resets the transport, then authenticateUser
 * runs. While key exchange is unfinished, handlePacket routes server replies to handleDhMessage
 * and handleDhReply, which check the host key and derive session keys. Settings from config, the
 * host key first seen, and the reconnect counters are shared across these paths, and
 * connectionLock serialises connects and reconnects. Protocol and channel events are passed to an
 * optional ContentHandler, and prompts, host key checks and log output go to an optional
 * SshUserHandler.
 */
package CaltaRia;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Client whose fields hold both user settings (reset by resetState) and per-connection state such
 * as the first received host key and the reconnect counters.
 */
public class SshClient extends SshTransport {

  private static final byte[] asteriskBytes = {42};

  /**
   * When set, its public key is compared with the server's in handleDhReply, and the result
   * replaces acceptHostKey as the starting accept decision.
   */
  private HostKey expectedHostKey = null;
  /**
   * Starting value of the accept flag for a new host key, before fingerprint, CA, X.509 and
   * user-handler checks can change it.
   */
  private boolean acceptHostKey = false;
  /**
   * Comma-separated list of fingerprints, compared case-insensitively with the server key's
   * fingerprint under several hash algorithms.
   */
  private String acceptedFingerprint = "";
  /**
   * Public key line (algorithm, base64 blob, comment); its decoded blob must equal the CA key
   * inside a valid host certificate for that certificate to be accepted.
   */
  private String serverCaKey = "";
  /**
   * When non-empty, its decoded blob and algorithm are sent in public key authentication instead
   * of the blob derived from the local key.
   */
  private String signedSshCert = "";
  private String userName = "";
  private String password = "";
  /**
   * Null until the first key exchange of a connection completes its checks; later exchanges must
   * present a key equal to this one.
   */
  private HostKey receivedHostKey = null;
  /**
   * Wildcard pattern; keyboard-interactive prompts that match it are pre-filled with the stored
   * password.
   */
  private String passwordPrompt = "";
  /**
   * Value 6 selects custom authentication through onCustomAuth, and value 5 is required before
   * gssapi-with-mic is tried.
   */
  private int authMethod = 2;
  /**
   * When true, authentication starts with the "none" method so the server replies with its list of
   * allowed methods.
   */
  private boolean tryNoneAuth = true;
  /**
   * When true, each authentication method is tried at most once per authenticateUser call.
   */
  private boolean doNotRepeatAuthMethods = true;
  private String kerberosRealm = null;
  private boolean kerberosDelegation = true;
  /**
   * When true, a public key signature the server rejects without partial success is treated as a
   * success.
   */
  private boolean allowRejectedSignature = false;
  private int gssapiMechanisms = 0;
  private String kerberosModuleOptions = null;
  private String kerberosKdc = null;
  private boolean autoSetKerberosProps = false;
  /**
   * Any value above zero lets onTick schedule reconnects; the value 2 also arms reconnecting after
   * setConnected(String, int), even if that connect failed.
   */
  private int autoReconnect = 0;
  /**
   * Zero or less means reconnects are not limited by count.
   */
  private int maxRetryCount = 0;
  /**
   * Seconds between reconnect attempts; scheduleReconnect multiplies it by 1000 to get
   * milliseconds.
   */
  private int retryInterval = 5;
  private String fingerprintHashAlgorithm = "SHA256";
  /**
   * Wall-clock time in milliseconds before which scheduleReconnect will not try again.
   */
  private long nextRetryTime = 0L;
  private int retryAttemptCount = 0;
  /**
   * True while the connection should be restored if it drops; set by a successful connect and
   * cleared by disconnect, cancel, code 301 or reaching the retry limit.
   */
  private boolean reconnecting = false;
  /**
   * Guards scheduleReconnect against re-entry while an attempt is running.
   */
  private boolean reconnectInProgress = false;
  private int enablePageantAuth = 0;
  /**
   * When a method fails, lets authenticateUser retry the password once and move on to
   * keyboard-interactive.
   */
  private boolean fallbackKeyboardAuth = false;
  /**
   * When true, disconnect pumps incoming packets until the channel table is empty.
   */
  private boolean waitForChannelClose = true;
  /**
   * When true, disconnect waits for the server to drop the connection instead of closing it
   * locally.
   */
  private boolean waitForServerDisconnect = false;
  /**
   * True only while setConnected(false) is closing channels and sending the disconnect message.
   */
  protected boolean loggingOff = false;
  /**
   * When a method fails, lets authenticateUser keep going while any other listed method is still
   * eligible.
   */
  private boolean tryAllAuthMethods = false;
  /**
   * Ordered list; getSigningAlgorithm returns the first entry that suits the local key type.
   */
  private String pubKeyAuthSigAlgorithms = "ssh-rsa,ssh-dss,ssh-ed25519";
  private SshUserHandler userHandler = null;
  private ContentHandler eventListener = null;

  /**
   * SshClient base constructor.
   */
  public SshClient(Object caller, Object package_) {
    // The second superclass argument is passed as null.
    super(caller, null, package_);
    // The caller may implement either handler interface, both or neither; each is taken only if
    // implemented.
    if (caller instanceof ContentHandler) {
      eventListener = (ContentHandler) caller;
    }
    if (caller instanceof SshUserHandler) {
      userHandler = (SshUserHandler) caller;
    }
    // Fields already hold their defaults, but this also sets the identification string and group
    // size.
    resetState();
  }

  /**
   * Restores connection and authentication settings to defaults; fingerprintHashAlgorithm,
   * enablePageantAuth, fallbackKeyboardAuth, the two wait flags, tryAllAuthMethods and both
   * handlers keep their values.
   */
  private void resetState() {
    expectedHostKey = null;
    acceptHostKey = false;
    acceptedFingerprint = "";
    serverCaKey = "";
    signedSshCert = "";
    userName = "";
    password = "";
    receivedHostKey = null;
    passwordPrompt = "";
    authMethod = 2;
    tryNoneAuth = true;
    doNotRepeatAuthMethods = true;
    kerberosRealm = null;
    kerberosDelegation = true;
    allowRejectedSignature = false;
    gssapiMechanisms = 0;
    kerberosModuleOptions = null;
    kerberosKdc = null;
    autoSetKerberosProps = false;
    autoReconnect = 0;
    maxRetryCount = 0;
    retryInterval = 5;
    nextRetryTime = 0L;
    retryAttemptCount = 0;
    reconnecting = false;
    reconnectInProgress = false;
    pubKeyAuthSigAlgorithms = "ssh-rsa,ssh-dss,ssh-ed25519";
    // Identification string sent to the server during the version exchange.
    setSshVersion("SSH-2.0-ExampleAgent");
    // Preferred group size in bits sent in the group exchange request.
    groupSize = 1024;
  }

  /**
   * Set the user handler for the client.
   *
   * @param callback The handler to set.
   */
  @Override
  public void setCallbacks(Object callback) {
    // Each handler kind is replaced only if the new object implements it; the other one is kept.
    if (callback instanceof ContentHandler) {
      eventListener = (ContentHandler) callback;
    }
    if (callback instanceof SshUserHandler) {
      userHandler = (SshUserHandler) callback;
    }
    super.setCallbacks(callback);
  }

  /**
   * Returns True if the client has successfully authenticated with the server.
   *
   * @return True if the client has successfully authenticated.
   */
  public boolean isAuthenticated() {
    // Set true only at the end of a successful authenticateUser and cleared by onError.
    return authenticated;
  }

  /**
   * The mode of auto reconnect. A value of 2 reconnects automatically.
   */
  public int getAutoReconnect() {
    return autoReconnect;
  }

  /**
   * The maximum number of retries for reconnecting. Zero or less means no limit.
   */
  public int getMaxRetryCount() {
    return maxRetryCount;
  }

  /**
   * The number of seconds between connection retries.
   */
  public int getRetryInterval() {
    return retryInterval;
  }

  /**
   * The host key the server is expected to present.
   */
  public HostKey getExpectedHostKey() {
    return expectedHostKey;
  }

  /**
   * Whether to accept any host key offered by the server.
   */
  public boolean isAcceptHostKey() {
    return acceptHostKey;
  }

  /**
   * The ssh user name for logging into remote hosts.
   */
  public String getUserName() {
    return userName;
  }

  /**
   * The ssh password for logging into remote hosts.
   */
  public String getPassword() {
    return password;
  }

  /**
   * The method by which to authenticate with the remote host.
   */
  public int getAuthMethod() {
    return authMethod;
  }

  /**
   * The GSSAPI mechanisms to allow.
   */
  public int getGssapiMechanisms() {
    return gssapiMechanisms;
  }

  /**
   * The CA key whose signed server host keys are accepted.
   */
  public String getServerCaKey() {
    return serverCaKey;
  }

  /**
   * Set the AutoReconnect property for the client.
   *
   * @param v The value to set.
   */
  public void setAutoReconnect(int v) {
    autoReconnect = v;
  }

  /**
   * Set the ExpectedHostKey property for the client.
   *
   * @param v The value to set.
   */
  public void setExpectedHostKey(HostKey v) {
    expectedHostKey = v;
  }

  /**
   * Set the AcceptHostKey property for the client.
   *
   * @param v The mode to set.
   */
  public void setAcceptHostKey(boolean v) {
    acceptHostKey = v;
  }

  /**
   * Set the ssh user name property for the client.
   *
   * @param v The mode to set.
   */
  public void setUserName(String v) {
    userName = v;
  }

  /**
   * Set the ssh password property for the client.
   *
   * @param v The mode to set.
   */
  public void setPassword(String v) {
    password = v;
  }

  /**
   * Set the AuthMethod property for the client.
   *
   * @param v The mode to set.
   */
  public void setAuthMethod(int v) {
    authMethod = v;
  }

  /**
   * Set the GSSAPI mechanisms to allow.
   *
   * @param v The value to set.
   */
  public void setGssapiMechanisms(int v) {
    gssapiMechanisms = v;
  }

  /**
   * Set the ServerCaKey property for the client.
   *
   * @param v The value to set.
   */
  public void setServerCaKey(String v) {
    // Keeps the certificate host key algorithm in the offered list only while a CA key is
    // configured.
    serverCaKey = v;
    String[] algs = getPublicKeyAlgorithmList();
    Vector algorithmList = new Vector<>();
    // With a CA key, the certificate algorithm goes to the front so it is offered first.
    if (!ByteArrays.isEmpty(v)) {
      algorithmList.add("ssh-rsa-cert-v01@openssh.com");
    }
    for (int i = 0; i < algs.length; i++) {
      if (!algs[i].equalsIgnoreCase("ssh-rsa-cert-v01@openssh.com")) {
        algorithmList.add(algs[i]);
      }
    }
    String[] newAlgorithms = new String[algorithmList.size()];
    for (int i = 0; i < algorithmList.size(); i++) {
      newAlgorithms[i] = (String) algorithmList.get(i);
    }
    // An empty value leaves the list without the certificate algorithm.
    setPublicKeyAlgorithmList(newAlgorithms);
  }

  /**
   * Specifies the hash algorithm to calculate the fingerprint with.
   *
   * @param v The value to set.
   */
  public void setFingerprintHashAlgorithm(String v) {
    fingerprintHashAlgorithm = v;
  }

  /** Returns the current value of the fingerprintHashAlgorithm property. */
  public String getFingerprintHashAlgorithm() {
    return fingerprintHashAlgorithm;
  }

  /**
   * Resets the properties of the component to their default values.
   */
  @Override
  public void resetOnClose() {
    // Superclass state is reset first, then this class's defaults.
    super.resetOnClose();
    resetState();
  }

  /**
   * Hook run after a reconnect succeeds.
   */
  protected void processQueue() {
  }

  /**
   * Hook told about a failed reconnect with the attempt number.
   */
  protected void onConnectionError(int code, String description, int retryAttemptCount, int maxRetryCount) {
  }

  /**
   * Tries once to reconnect, unless the reconnect event cancels it.
   */
  protected void attemptReconnect() {
    // Nothing to do when the link is already up.
    if (isConnected()) {
      return;
    }
    boolean[] cancelReconnect = new boolean[]{false};
    // Example: maximum 3 with 0 failures so far gives 2 remaining after this attempt; a maximum of
    // 0 gives -1 for no limit.
    int retriesRemaining = getMaxRetryCount() <= 0 ? -1 :
    getMaxRetryCount() - retryAttemptCount - 1;
    // The attempt number counts from 1, so the first try after a drop reports 1.
    onReconnectAttempt(getRemoteHost(), getRemotePort(), retryAttemptCount + 1,
        retriesRemaining, getMaxRetryCount(), getRetryInterval(),
         0, 0, cancelReconnect);

    // A cancel clears reconnecting, so onTick stops scheduling further attempts.
    if (cancelReconnect[0]) {
      reconnecting = false;
      return;
    }

    synchronized (connectionLock) {
      try {
        // Runs the full connect, including authentication; it throws if any step fails.
        setConnected(true);
        if (isConnected()) {
          // A success restarts the failure count for the next drop.
          retryAttemptCount = 0;
          processQueue();
        }
      } catch (Exception e) {
        // Status and error events are raised only if the failed attempt left the client
        // disconnected.
        if (!isConnected()) {
          onServerStatus(BaseException.codeOf(e), BaseException.messageOf(e));
          onConnectionError(BaseException.codeOf(e), BaseException.messageOf(e), retryAttemptCount + 1, retriesRemaining);
        }
        // Rethrown so scheduleReconnect can count the failure.
        throw new BaseException(e);
      }
    }
  }

  /**
   * Called by onTick while holding connectionLock; makes at most one attempt per call.
   */
  protected void scheduleReconnect() {
    // A tick arriving during an attempt does nothing.
    if (reconnectInProgress) {
      return;
    }
    // Tries only when the retry limit allows it and the interval since the last try has passed;
    // with a 5 second interval a try at time t blocks new ones until t + 5000 ms.
    if ((getMaxRetryCount() <= 0 || retryAttemptCount < getMaxRetryCount())
              && System.currentTimeMillis() >= nextRetryTime) {
      try {
        reconnectInProgress = true;
        attemptReconnect();
        // Reached only when attemptReconnect returned normally, which includes a cancelled
        // attempt.
        retryAttemptCount = 0;
        return;
      } catch (Exception e) {
        retryAttemptCount++;
        // Code 301 ends reconnecting at once and clears the count.
        if (e instanceof BaseException && ((BaseException) e).getCode() == 301) {
          reconnecting = false;
          retryAttemptCount = 0;
        }
      } finally {
        // Example: maximum 3 stops reconnecting when the third failure brings the count to 3, and
        // reports 1037 if still disconnected.
        if (reconnecting && getMaxRetryCount() > 0 && retryAttemptCount >= getMaxRetryCount()) {
          reconnecting = false;
          if (!isConnected()) {
            onServerStatus(1037, "Reconnection attempts stopped. MaxRetryCount reached.");
          }
        }
        // Set after every attempt, successful or not, so the next one waits a full interval.
        nextRetryTime = System.currentTimeMillis() + retryInterval * 1000;
        reconnectInProgress = false;
      }
    }
  }

  @Override
  void onTick(int channelTimeout) {
    Exception exception = null;
    // The failure is kept so it can be turned into a status event or rethrown after the reconnect
    // check.
    try {
      super.onTick(channelTimeout);
    } catch (Exception e) {
      exception = e;
    }
    // The reconnect path applies only when no attempt is running, reconnecting is armed and the
    // mode is above zero.
    if (!reconnectInProgress && reconnecting && getAutoReconnect() > 0) {
      if (exception != null) {
        // The transport is closed so the reconnect starts from a disconnected state.
        onServerStatus(BaseException.codeOf(exception), BaseException.messageOf(exception));
        closeTransport();
      }
      synchronized (connectionLock) {
        scheduleReconnect();
      }
    } else if (exception != null) {
      // Without auto reconnect, the failure reaches the caller wrapped.
      throw new BaseException(exception);
    }
  }

  /**
   * Reads or writes a configuration property.
   *
   * @param setting    The property instance to read or write.
   * @return The value when reading, otherwise an empty string.
   */
  @Override
  protected String config(ConfigSetting setting) {
    if (setting.matches("UseNone")) {
      if (setting.isQuery()) {
        // Booleans are returned as "true" or "false".
        return "" + tryNoneAuth;
      }
      tryNoneAuth = setting.getBoolean();
    } else if (setting.matches("AcceptAnyServerCert")
        || setting.matches("SSHAcceptAnyServerHostKey")) {
      if (setting.isQuery()) {
        return ("" + isAcceptHostKey());
      }
      // Both names set the same flag.
      setAcceptHostKey(setting.getBoolean());
    } else if (setting.matches("SSHAcceptServerHostKeyFingerPrint")) {
      if (setting.isQuery()) {
        return acceptedFingerprint;
      }
      acceptedFingerprint = setting.getValue();
    } else if (setting.matches("SSHAcceptServerCAKey")) {
      if (setting.isQuery()) {
        return getServerCaKey();
      }
      // Goes through the setter so the offered host key algorithm list follows the CA key.
      setServerCaKey(setting.getValue());
    } else if (setting.matches("DoNotRepeatAuthMethods")) {
      if (setting.isQuery()) {
        return "" + doNotRepeatAuthMethods;
      }
      doNotRepeatAuthMethods = setting.getBoolean();
    } else if (setting.matches("ClientSSHVersion")
        || setting.matches("ClientSSHVersionString")) {
      if (setting.isQuery()) {
        return getSshVersion();
      }
      setSshVersion(setting.getValue());
    } else if ((setting.matches("ServerSSHVersion")
        || setting.matches("ServerSSHVersionString")) && setting.isQuery()) {
      // A write to either server version name does not match here and falls through to later
      // branches, ending at the superclass.
      return getServerVersion();
    } else if (setting.matches("KerberosRealm")) {
      if (setting.isQuery()) {
        return kerberosRealm;
      }
      kerberosRealm = setting.getTextValue();
    } else if (setting.matches("KerberosModuleOptions")) {
      if (setting.isQuery()) {
        return kerberosModuleOptions;
      }
      kerberosModuleOptions = setting.getValue();
    } else if (setting.matches("KerberosKDC")) {
      if (setting.isQuery()) {
        return kerberosKdc;
      }
      kerberosKdc = setting.getValue();
    } else if (setting.matches("AutoSetKerberosProps")) {
      if (setting.isQuery()) {
        return "" + autoSetKerberosProps;
      }
      autoSetKerberosProps = setting.getBoolean();
    } else if (setting.matches("KerberosDelegation")) {
      if (setting.isQuery()) {
        return "" + kerberosDelegation;
      }
      kerberosDelegation = setting.getBoolean();
    } else if (setting.matches("GSSAPIMechanisms")) {
      if (setting.isQuery()) {
        return "" + getGssapiMechanisms();
      }
      setGssapiMechanisms(setting.getInt());
    } else if (setting.matches("PreferredDHGroupBits")) {
      if (setting.isQuery()) {
        return "" + groupSize;
      }
      // The stored value is the clamped one, so a query can return a different number than was
      // written.
      groupSize = AlgorithmNames.clampGroupBits(setting.getInt());
    } else if (setting.matches("AllowRejectedSignature")) {
      if (setting.isQuery()) {
        return "" + allowRejectedSignature;
      }
      allowRejectedSignature = setting.getBoolean();
    } else if (setting.matches("UpdateTerminalSize") && !setting.isQuery()) {
      String[] sizeParts = ByteArrays.split(setting.getValue(), ",");
      // Values with any other number of parts are ignored.
      if (sizeParts.length == 4) {
        requestWindowChange(getChannel(sizeParts[0]), (int) ByteArrays.parseLong(sizeParts[1]),
          (int) ByteArrays.parseLong(sizeParts[2]),
          compareStrings(sizeParts[3], "true") == 0);
      }
    } else if (setting.matches("SignedSSHCert")) {
      if (setting.isQuery()) {
        return "" + signedSshCert;
      }
      signedSshCert = setting.getValue();
    } else if (setting.matches("SSHPubKeyAuthSigAlgorithms")) {
      if (setting.isQuery()) {
        return "" + pubKeyAuthSigAlgorithms;
      }
      pubKeyAuthSigAlgorithms = setting.getTextValue();
    } else if (setting.matches("PasswordPrompt")) {
      if (setting.isQuery()) {
        return this.passwordPrompt;
      }
      passwordPrompt = setting.getValue();
    } else if (setting.matches("AutoReconnect")) {
      if (setting.isQuery()) {
        return "" + autoReconnect;
      }
      autoReconnect = setting.getInt();
    } else if (setting.matches("MaxRetryCount")) {
      if (setting.isQuery()) {
        return "" + maxRetryCount;
      }
      maxRetryCount = setting.getInt();
    } else if (setting.matches("RetryInterval")) {
      if (setting.isQuery()) {
        return "" + retryInterval;
      }
      retryInterval = setting.getInt();
    } else if (setting.matches("SSHFingerprintHashAlgorithm")) {
      if (setting.isQuery()) {
        return getFingerprintHashAlgorithm();
      }
      setFingerprintHashAlgorithm(setting.getValue());
    } else if (setting.matches("EnablePageantAuth")) {
      if (setting.isQuery()) {
        return "" + enablePageantAuth;
      }
      enablePageantAuth = setting.getInt();
    } else if (setting.matches("FallbackKeyboardAuth")) {
      if (setting.isQuery()) {
        return "" + fallbackKeyboardAuth;
      }
      fallbackKeyboardAuth = setting.getBoolean();
    } else if (setting.matches("WaitForServerDisconnect")) {
      if (setting.isQuery()) {
        return "" + waitForServerDisconnect;
      }
      waitForServerDisconnect = setting.getBoolean();
    } else if (setting.matches("WaitForChannelClose")) {
      if (setting.isQuery()) {
        return "" + waitForChannelClose;
      }
      waitForChannelClose = setting.getBoolean();
    } else if (setting.matches("TryAllAvailableAuthMethods")) {
      if (setting.isQuery()) {
        return "" + tryAllAuthMethods;
      }
      tryAllAuthMethods = setting.getBoolean();
    } else {
      // Names not listed above are handled by the superclass.
      return super.config(setting);
    }
    return "";
  }

  /**
   * Connect to the SSH remote host.
   */
  public void setConnected(String remoteHost, int remotePort) {
    synchronized (connectionLock) {
      try {
        setRemoteHost(remoteHost);
        setRemotePort(remotePort);
        setConnected(true);
      } finally {
        // Runs even if connecting threw, so mode 2 arms reconnecting after a failed first connect
        // and afterConnect is still called.
        if (getAutoReconnect() == 2) {
          reconnecting = true;
        }
        afterConnect();
      }
    }
  }

  /**
   * Sets the value of the connected property.
   */
  @Override
  public void setConnected(boolean connected) {
    synchronized (connectionLock) {
      if (connected) {
        // A second connect without a disconnect fails with code 104.
        if (isConnected()) {
          throw new BaseException(104,
              "Already connected. If you want to reconnect, close the"
                  + " current connection first.");
        }
        try {
          // Performs the transport reset, authentication and afterConnect; reconnecting is armed
          // only if all of that succeeded.
          resetConnection();
          reconnecting = true;
        } catch (Exception e) {
          // Marks the client disconnected before reporting the failure.
          super.setConnected(false);
          if (e instanceof BaseException) {
            throw new BaseException(e);
          }
          String msg = "SSH connection failed: " + BaseException.messageOf(e);
          // Failures that are not BaseException get code 1036 with the cause's message.
          throw new BaseException(e, 1036, msg);
        }
      } else {
        // Disconnecting an unconnected client does nothing.
        if (isConnected()) {
          // Cleared first so a tick during the shutdown does not start a reconnect.
          reconnecting = false;
          loggingOff = true;
          try {
            Hashtable openChannels = getChannels();
            // Each open channel is closed; a failure on one is ignored so the others are still
            // closed.
            SimpleEnumeration en = CollectionUtil.keys(openChannels);
            while (en.hasMoreElements()) {
              String s = (String) en.nextElement();
              try {
                ((SshChannel) CollectionUtil.get(openChannels, s)).close();
              } catch (Exception ignored) {
              }
            }
            // Disconnect reason 11 with the text "logoff".
            sendDisconnect(11, "logoff");
            try {
              if (waitForChannelClose) {
                // Pumps incoming packets until the channel table empties or the connection drops.
                while (isConnected() && CollectionUtil.size(openChannels) > 0) {
                  pollIncoming();
                }
              }
            } finally {
              // Always cleared, even if waiting failed.
              openChannels.clear();
              // Either waits for the server to close the link or closes it locally.
              if (waitForServerDisconnect) {
                while (isConnected()) {
                  pollIncoming();
                }
              } else {
                super.setConnected(false);
              }
            }
          } finally {
            // Reset even when closing threw.
            loggingOff = false;
          }
        }
      }
    }
  }

  @Override
  protected void resetConnection() {
    // Drops any earlier transport before starting again.
    closeTransport();
    // Cleared so the coming key exchange checks the host key as new instead of as a rekey of an
    // earlier connection.
    receivedHostKey = null;
    // Applies stored settings before the socket is set up.
    applySettings(settings);
    setSynchronous(true);
    super.configureSocket(true, true);
    super.resetConnection();
    // Authentication runs as part of the connect, so a connect fails if authentication fails.
    authenticateUser("ssh-connection");
    // When reached through setConnected(String, int), afterConnect is called again in that
    // method's finally block.
    afterConnect();
  }

  /**
   * Disconnect from the SSH remote host, closing open channels first.
   */
  public void disconnect() {
    setConnected(false);
  }

  /**
   * Starts a key exchange with the server.
   */
  public void pollMessages() {
    startKeyExchange();
  }

  /**
   * Opens a channel for the given command and returns its id.
   */
  public String execute(String command) {
    SshChannel c = openChannelWithArgs("session", (Object[]) null);
    requestChannelService(c, "exec", command);
    return "" + c.getChannelId();
  }

  /**
   * Opens a channel with the given parameters and returns its id.
   */
  public String executeRequest(String channelName, int requestType, String data, int confirm) {
    // Opens a channel through openTcpChannel with the given arguments and returns its local id as
    // text.
    SshChannel c = openTcpChannel(channelName, requestType, data, confirm);
    return "" + c.getChannelId();
  }

  /**
   * Opens a terminal (pty) on the specified (open) channel.
   */
  public void openTerminal(String channel, String terminal, int width,
      int height, boolean inPixels, String terminalModes) {
    // The channel is looked up by its id string.
    requestTerminal(getChannel(channel), terminal, width,
        height, inPixels, terminalModes);
  }

  /**
   * Starts an SSH service on the specified (open) channel.
   */
  public void startService(String channel, String serviceType, String serviceName) {
    requestChannelService(getChannel(channel), serviceType, serviceName);
  }

  @Override
  protected void onInit() {
    setDefaultPort(22);
  }

  @Override
  protected String chooseAlgorithm(String[] local, String[] remote) {
    // The chosen algorithm is the one findFirstMatch picks from both lists.
    return findFirstMatch(local, remote);
  }

  @Override
  public void setLocalPublicValue(BigInteger value) {
    dhClientPublic = value;
  }

  public void setDhServerPublic(BigInteger value) {
    dhServerPublic = value;
  }

  public void setEcClientPublic(byte[] value) {
    ecClientPublic = value;
  }

  public void setEcServerPublic(byte[] value) {
    ecServerPublic = value;
  }

  @Override
  public void prepareExchangeHash() {
    if (AlgorithmNames.isEcdh(kexAlgorithm)) {
      byte[] sharedSecretBytes = null;
      // The peer value is placed on the same curve as the local key pair.
      KeyExchangeParams peerKey = new KeyExchangeParams();
      peerKey.curve = ecdsaKey.curve;
      if (kexAlgorithm.equals("curve25519-sha256")
          || kexAlgorithm.equals("curve25519-sha256@libssh.org")) {
        // Curve25519 public values are used as raw bytes.
        peerKey.rawPublicKey = ecServerPublic;
        try {
          sharedSecretBytes = KeyExchangeUtil.computeSharedSecret(ecdsaKey,
            peerKey);
        } catch (Exception ex) {
          // A failure is reported as status 1038 instead of being thrown here.
          onServerStatus(1038, BaseException.messageOf(ex));
        }
      } else {
        // For the other curves the server value is decoded as a point.
        peerKey.setPublicPoint(ecServerPublic);
        try {
          sharedSecretBytes = KeyExchangeUtil.computeSharedSecret(ecdsaKey,
            peerKey);
        } catch (Exception ex) {
          onServerStatus(1038, BaseException.messageOf(ex));
        }
      }
      // The secret bytes are read as an unsigned number.
      dhSharedSecret = new BigInteger(1, sharedSecretBytes);
    } else {
      // Classic DH: shared secret = f^x mod p.
      dhSharedSecret = dhServerPublic.modPow(dhPrivate, dhPrime);
    }
  }

  @Override
  public void setLocalVersionString(String localIdent) {
    this.localIdent = localIdent;
  }

  @Override
  public void setRemoteVersionString(String remoteIdent) {
    this.remoteIdent = remoteIdent;
  }

  /**	The server's SSH version string.
   */
  public String getServerVersion() {
    return (remoteIdent);
  }

  @Override
  public void setLocalKexInit(byte[] value) {
    localKexInit = value;
  }

  @Override
  public void setRemoteKexInit(byte[] value) {
    remoteKexInit = value;
  }

  @Override
  protected void readKexInit(ByteInput buf) {
    super.readKexInit(buf);
    if (AlgorithmNames.isGroupExchange(kexAlgorithm)) {
      sendDhGroupInit();
    } else if (AlgorithmNames.isEcdh(kexAlgorithm)) {
      sendEcdhInit();
    } else {
      // Classic DH sends its public value as message 30; BigInteger.toByteArray gives the
      // two's-complement form the SSH mpint encoding uses.
      generateDhKey();
      logInfo("Sending Diffie-Hellman key exchange initialization request.");
      ByteInput out = createPacket((byte) 30);
      out.writeByteString(getDhClientPublic().toByteArray());
      sendPacketNow(out, true);
    }
  }

  protected void sendDhGroupInit() {
    logInfo("Sending Diffie-Hellman Group key exchange initialization request.");
    // Group exchange request (message 34) with minimum 1024, preferred groupSize and maximum 8192
    // bits; with the default size this is (1024, 1024, 8192).
    ByteInput out = createPacket((byte) 34);
    out.writeInt(1024);
    out.writeInt(groupSize);
    out.writeInt(8192);
    sendPacketNow(out, true);
  }

  protected void sendEcdhInit() {
    logInfo("Sending ECDH key exchange initialization request.");
    try {
      // Each ECDH name selects its curve and the digest for the exchange hash, such as SHA384 for
      // nistp384.
      ByteInput out = createPacket((byte) 30);
      EcKeyPair keyPair = KeyExchangeUtil.newKeyPair("");
      if (kexAlgorithm.equals("ecdh-sha2-nistp256")) {
        KeyExchangeUtil.selectCurve(keyPair, 0);
        exchangeHashDigest = KeyExchangeUtil.getDigest("SHA256");
      } else if (kexAlgorithm.equals("ecdh-sha2-nistp384")) {
        KeyExchangeUtil.selectCurve(keyPair, 1);
        exchangeHashDigest = KeyExchangeUtil.getDigest("SHA384");
      } else if (kexAlgorithm.equals("ecdh-sha2-nistp521")) {
        KeyExchangeUtil.selectCurve(keyPair, 2);
        exchangeHashDigest = KeyExchangeUtil.getDigest("SHA512");
      } else if (kexAlgorithm.equals("curve25519-sha256")
          || kexAlgorithm.equals("curve25519-sha256@libssh.org")) {
        KeyExchangeUtil.selectCurve(keyPair, 5);
        exchangeHashDigest = KeyExchangeUtil.getDigest("SHA256");
      }
      ecdsaKey = (KeyExchangeParams) KeyExchangeUtil.generateKey(keyPair, true);
      // Holds the client public value: raw bytes for curve25519, the encoded point for the other
      // curves.
      byte[] sessionId =
          kexAlgorithm.equals("curve25519-sha256")
              || kexAlgorithm.equals("curve25519-sha256@libssh.org") ? ecdsaKey.rawPublicKey
          : ecdsaKey.getPublicPoint(false);
      // Kept for the exchange hash and sent in the same encoding.
      setEcClientPublic(sessionId);
      out.writeByteString(sessionId);
      sendPacketNow(out, true);
    } catch (CryptoException ce) {
      // Key generation failures become code 1038.
      throw new BaseException(1038, BaseException.messageOf(ce));
    }
  }

  /**
   * Handles the server's group (p, g) for group exchange and answers with the client's public
   * value.
   */
  protected void handleDhGroupParams(ByteInput buf) {
    // Prime and generator are read as unsigned numbers.
    dhPrime = new BigInteger(1, buf.readByteString());
    dhGenerator = new BigInteger(1, buf.readByteString());
    final int bits = dhPrime.bitLength();
    try {
      // The exchange hash digest follows the group exchange variant: SHA256 for GEX_SHA256,
      // otherwise SHA1.
      if (kexAlgorithm.equals(AlgorithmNames.GEX_SHA256)) {
        exchangeHashDigest = KeyExchangeUtil.getDigest("SHA256");
      } else {
        exchangeHashDigest = KeyExchangeUtil.getDigest("SHA1");
      }
    } catch (CryptoException ce) {
      String msg = "Cannot set diffie-hellman group: " + BaseException.messageOf(ce);
      throw new BaseException(1034, msg);
    }
    // The private exponent has as many random bytes as the prime has whole bytes; a 2048-bit prime
    // gives 256 bytes.
    BigInteger x = new BigInteger(KeyExchangeUtil.randomBytes(bits / 8));
    setDhPrivate(x);
    logInfo("Sending Diffie-Hellman group exchange init message. Server selected safe prime with"
        + " order of " + bits + " bits.");
    // Message 32 carries dhClientPublic.
    ByteInput out = createPacket((byte) 32);
    out.writeByteString(dhClientPublic.toByteArray());
    sendPacketNow(out, true);
  }

  /**
   * Fired before each reconnection attempt. Setting the last argument to true cancels it.
   *
   * @param host The remote host.
   * @param port The remote port.
   * @param attempt The number of this attempt.
   * @param remainingAttempts The attempts left after this one, or -1 if unlimited.
   * @param maxRetryCount The maximum number of retries.
   * @param retryInterval The seconds between retries.
   * @param reasonCode Always 0 here.
   * @param reasonDetail Always 0 here.
   * @param cancel Set its first element to true to stop reconnecting.
   */
  protected void onReconnectAttempt(String host, int port, int attempt, int remainingAttempts,
      int maxRetryCount, int retryInterval, int reasonCode, int reasonDetail, boolean[] cancel) {
  }

  /**
   * Fired to report a warning.
   */
  @Override
  public void onWarning(int errorCode, String msg) {
    // The superclass handles the warning first, then the listener is told.
    super.onWarning(errorCode, msg);
    if (eventListener != null) {
      eventListener.warning(errorCode, msg);
    }
  }

  /**
   * Fired when a server message is sent to the Component.
   */
  @Override
  public void onServerMessage(String address, int port, String customName, String msg) {
    if (eventListener != null) {
      // The listener receives the address, port and name but not the message text.
      eventListener.serverMessage(address, port, customName);
    }
  }

  /**
   * Fired when an error occurs. Clears the authenticated state and the channel list.
   */
  @Override
  public void onError(int errorCode, String msg) {
    // After reporting, clears the authenticated state and removes every channel from the table.
    super.onError(errorCode, msg);
    if (eventListener != null) {
      eventListener.error(errorCode, msg);
    }
    authenticated = false;
    Hashtable openChannels = getChannels();
    SimpleEnumeration en = CollectionUtil.keys(openChannels);
    while (en.hasMoreElements()) {
      openChannels.remove((String) en.nextElement());
    }
  }

  @Override
  public void onServerStatus(int statusCode, String statusMessage) {
    if (eventListener != null) {
      eventListener.status(statusCode, statusMessage);
    }
  }

  /**
   * Fired when a channel is opened.
   */
  @Override
  protected void onChannelOpened(SshChannel channel) {
    if (eventListener != null) {
      eventListener.channelOpened("" + channel.getChannelId());
    }
  }

  /**
   * Fired when the channel is ready for use.
   */
  @Override
  protected void onChannelReadyToSend(SshChannel channel) {
    if (eventListener != null) {
      eventListener.channelReady("" + channel.getChannelId());
    }
  }

  @Override
  protected void onChannelEof(SshChannel channel) {
    if (eventListener != null) {
      eventListener.channelEof("" + channel.getChannelId());
    }
  }

  /**
   * Fired when data is received over the channel.
   */
  @Override
  protected void onChannelData(SshChannel channel, ByteInput data) {
    if (eventListener != null) {
      // One length-prefixed byte string is read from the data buffer and passed on with the
      // channel tag.
      eventListener.channelData(channel.getChannelTag(), data.readByteString());
    }
  }

  /**
   * Fired when a channel-specific request is received from the remote host.
   */
  @Override
  protected void onChannelRequest(SshChannel channel, String type, ByteInput request, boolean[] accept) {
    if (eventListener != null) {
      // The listener can set accept[0] to answer the request.
      eventListener.channelRequest(channel.getChannelTag(), type, request.toByteArray(), accept);
    }
  }

  /**
   * Fired when a channel-specific request is received from the remote host, without a result
   * to return.
   */
  @Override
  protected void onChannelRequestAccepted(SshChannel channel, String type, ByteInput request) {
    if (eventListener != null) {
      eventListener.channelRequestNoReply(channel.getChannelTag(), type, request.toByteArray());
    }
  }

  /**
   * Fired when a channel is closed.
   */
  @Override
  protected void onChannelClosed(SshChannel channel) {
    if (eventListener != null) {
      eventListener.channelClosed(channel.getChannelTag());
    }
  }

  /**
   * Fired during custom authentication. The server data is passed in the array and the response
   * is read back from the same index.
   */
  protected void onCustomAuth(String[] arguments) {
    // The handler replaces arguments[0] with the reply; without a handler the server data is sent
    // back unchanged.
    if (userHandler != null) {
      userHandler.customAuth(arguments);
    }
  }

  /**
   * Fired when the server's hostkey has been received for verification.
   */
  protected void verifyHostKey(byte[] hostKey, String fingerprint, String keyAlgorithm,
      String certIssuer, String certSubject, String verificationMessage, boolean[] shouldAccept) {
    // Without a handler, shouldAccept[0] keeps the value the built-in checks computed.
    if (userHandler != null) {
      userHandler.verifyServerKey(hostKey, fingerprint, keyAlgorithm,
        certIssuer, certSubject, verificationMessage, shouldAccept);
    }
  }

  @Override
  protected void onLogMessage(String message) {
    if (userHandler != null) {
      userHandler.debug(message);
    }
  }

  @Override
  public void onAuthMessage(int level, String origin, String message) {
    if (userHandler != null) {
      userHandler.log(level, origin, message);
    }
  }

  protected void promptUserInput(String name, String instructions, String prompt,
      String[] input, boolean echo) {
    if (userHandler != null) {
      userHandler.prompt(name, instructions, prompt, input, echo);
    }
  }

  @Override
  protected void onChannelOpenRequest(String type, String address, byte[] data, boolean[] permission) {
    if (eventListener != null) {
      eventListener.channelOpenRequest(type, address, data, permission);
    }
  }

  /**
   * Authenticates userName for the given service and returns only on success; failure throws code
   * 1032.
   */
  protected void authenticateUser(String service) {
    // The user authentication service must be granted before any request is sent.
    requestService("ssh-userauth");
    logInfo("Authenticating user for service \"" + service + "\".");
    // Message 50 is a user authentication request: user, service, method, then method data.
    ByteInput out = createPacket((byte) 50);
    out.writeEncodedString(userName, "UTF8");
    out.writeEncodedString(service, "US-ASCII");
    // The "none" method asks the server for its list of allowed methods; otherwise an empty method
    // name and a false flag are sent.
    if (tryNoneAuth) {
      out.writeEncodedString("none", "US-ASCII");
    } else {
      out.writeString("");
      out.writeBoolean(false);
    }
    logInfo("Requesting user's authentication mechanism list from SSH host.");
    ByteInput resp = requestAny(out, new byte[]{});
    String ret = "";
    // Any reply other than success (52) starts with the comma-separated list of allowed methods.
    if (getMessageType(resp) != 52) {
      ret = resp.readString();
    }
    // Slots 2 to 5 track password, public key, keyboard-interactive and GSSAPI; slot 0 starts true
    // and the other slots are not read here.
    boolean[] authMethodUsed = new boolean[]{true, false, false, false, false, false, false};
    // Lets the password be tried a second time with a fresh prompt.
    boolean attemptedTwice = false;
    // Each pass tries one method in fixed priority: custom, public key, GSSAPI, password,
    // keyboard-interactive; if none applies it throws 1032.
    while (getMessageType(resp) != 52) {
      String[] methods = ByteArrays.split(ret, ",");
      String authType = "Anonymous";
      out = createPacket((byte) 50);
      out.writeEncodedString(userName, "UTF8");
      out.writeEncodedString(service, "US-ASCII");
      // Custom mode ignores the method list and exchanges handler-built packets until success or
      // failure.
      if (getAuthMethod() == 6) {
        logInfo("Attempting custom authentication.");
        do {
          // The whole server packet is encoded to a string and handed to the handler, which
          // replaces it with the reply.
          String[] authData = new String[]{encodeString(resp.toByteArray())};
          onCustomAuth(authData);
          ByteInput pkg = new ByteInput();
          // The reply packet starts with a zero int and a zero byte, followed by the handler's
          // bytes.
          pkg.writeInt(0);
          pkg.writeInt8(0);
          pkg.writeRaw(toBytes(authData[0]));
          resp = requestAny(pkg, EMPTY_BYTES);
        } while ((getMessageType(resp) != 52)
                 && (getMessageType(resp) != 51));
      } else if ((ByteArrays.contains(methods, "publickey")) && (getCertKeyType() != 0)
                  && !authMethodUsed[3]) {
        authType = "Public key";
        logInfo("Attempting public key authentication.");
        byte[] signedBlob = EMPTY_BYTES;
        String algorithmName = "";
        if (!ByteArrays.isEmpty(signedSshCert)) {
          String[] algFromCert = new String[1];
          signedBlob = parseSignedCertificate(signedSshCert, algFromCert);
          algorithmName = algFromCert[0];
          // A certificate that cannot be parsed is logged and an empty blob is still sent.
          if (signedBlob.length == 0) {
            logInfo("Failed to parse 'SignedSSHCert': \"" + signedSshCert + "\".");
          }
        } else {
          algorithmName = getSigningAlgorithm();
          signedBlob = getPublicKeyBlob(algorithmName);
        }
        out.writeEncodedString("publickey", "US-ASCII");
        // The false flag makes this a query without a signature, asking whether the key would be
        // accepted.
        out.writeBoolean(false);
        out.writeString(algorithmName);
        out.writeByteString(signedBlob);
        resp = requestAny(out, new byte[]{});
        // Message 60 means the server accepts the key, so the same request is sent again with a
        // signature.
        if (getMessageType(resp) == 60) {
          out = createPacket((byte) 50);
          out.writeEncodedString(userName, "UTF8");
          out.writeEncodedString(service, "US-ASCII");
          out.writeEncodedString("publickey", "US-ASCII");
          out.writeBoolean(true);
          out.writeString(algorithmName);
          out.writeByteString(signedBlob);
          ByteInput signedData = new ByteInput();
          // The signed data is the session id followed by the request bytes from offset 5 onward.
          signedData.writeByteString(getSessionId());
          signedData.writeRaw(out.toByteArray(5));
          writeSignature(out, signedData.toByteArray(), algorithmName);
          resp = requestAny(out, new byte[]{});
          // With allowRejectedSignature, a failure whose last byte (the partial-success flag) is 0
          // is replaced by a success packet, which ends the loop.
          if ((getMessageType(resp) == 51)
              && allowRejectedSignature
              && (resp.byteAt(resp.length() - 1) == 0)) {
            resp = createPacket((byte) 52);
          }
        }
        if (doNotRepeatAuthMethods) {
          authMethodUsed[3] = true;
        }
      } else if (gssapiAvailable
                  && (ByteArrays.contains(methods, "gssapi-with-mic"))
                  && (getAuthMethod() == 5) && !authMethodUsed[5]) {
        authType = "GSSAPI";
        logInfo("Attempting GSS-API with MIC authentication.");
        out.writeEncodedString("gssapi-with-mic",
                "US-ASCII");
        // Sends the count of mechanism OIDs, then each in its encoded form.
        String[] oidList = AlgorithmNames.getGssMechanisms(1);
        out.writeInt(oidList.length);
        for (int i = 0; i < oidList.length; i++) {
          OidEncoder oidEncoder = new OidEncoder();
          oidEncoder.setOid(oidList[i]);
          out.writeByteString(oidEncoder.getEncoded());
        }
        resp = requestAny(out, new byte[]{});
        // Message 60 means the server chose a mechanism and the token exchange can start.
        if (getMessageType(resp) == 60) {
          // authResult stays 1, so an empty service principal always becomes "host/" plus the
          // remote host, and the log line below is always written.
          int authResult = 1;
          String kerberosRealm = this.kerberosRealm;
          String kerberosServicePrincipal = getServicePrincipal();

          if (authResult != 0 && ((kerberosServicePrincipal == null)
              || (kerberosServicePrincipal.length() == 0))) {
            kerberosServicePrincipal = "host/" + getRemoteHost();
          }
          if (authResult != 0) {
            logInfo("Acquiring client Kerberos credentials with service principal '"
                + kerberosServicePrincipal + "'.");
          }

          // data signed for the MIC
          ByteInput mic = new ByteInput();
          // The MIC covers the session id, message type 50, user, service and method name.
          mic.writeByteString(getSessionId());
          mic.writeByte((byte) 50);
          mic.writeEncodedString(userName, "UTF8");
          mic.writeEncodedString(service, "US-ASCII");
          mic.writeString("gssapi-with-mic");
          // stays a failure packet unless the server answers
          ByteInput[] responseHolder = new ByteInput[]{createPacket((byte) 51)};

          GssApiCallback callback = new GssApiCallback() {
            @Override
            public void debug(String msg) {
              SshClient.this.onLogMessage(msg);
            }

            @Override
            public byte[] exchangeToken(byte[] token) {
              // A null token ends the exchange without sending anything.
              if (token == null) {
                return null;
              }
              // Each token goes out as message 61 and a message 61 reply is expected; any other
              // reply stays in the holder and null is returned.
              ByteInput out = SshTransport.createPacket((byte) 61);
              out.writeByteString(token);
              responseHolder[0] = SshClient.this.requestAny(out, new byte[]{});
              if (SshTransport.getMessageType(responseHolder[0]) != 61) {
                SshClient.this.logInfo("GSSAPI-WITH-MIC authentication failed - invalid server response");
                return null;
              }
              byte[] serverToken = responseHolder[0].readByteString();
              SshClient.this.logInfo("Calling initSecContext."
                        + ((serverToken != null) ?
                               (" Server Token has " + serverToken.length + " bytes.")
                               : ""));
              return serverToken;
            }

            @Override
            public void onUserName(String s) {
              SshClient.this.logInfo("Authenticating with username '" + s + "'.");
            }

            @Override
            public byte[] getMicData() {
              SshClient.this.logInfo("Signing GSSAPI MIC packet.");
              return mic.toByteArray();
            }

            @Override
            public void sendMic(byte[] sig) {
              // The MIC goes out as message 66 and the server's answer becomes the result of this
              // method.
              ByteInput out = SshTransport.createPacket((byte) 66);
              out.writeByteString(sig);
              responseHolder[0] = SshClient.this.requestAny(out, new byte[]{});
            }
          };
          // Runs the GSS-API exchange through the callbacks above with the stored Kerberos
          // settings.
          GssApiCallback.authenticate(callback, getUserName(), null, getPassword(),
              kerberosServicePrincipal, kerberosModuleOptions,
              kerberosRealm, kerberosKdc, autoSetKerberosProps);
          // Whatever the last exchange stored decides success or failure below.
          resp = responseHolder[0];
        }

        if (doNotRepeatAuthMethods) {
          authMethodUsed[5] = true;
        }
      } else if ((ByteArrays.contains(methods, "password"))
                  && ((password != null) && (password.length() > 0))
                  && !authMethodUsed[2]) {
        authType = "Password";
        logInfo("Attempting password authentication.");
        // On the second password try the user is asked again, and the answer replaces the stored
        // password.
        if (attemptedTwice) {
          String[] text = new String[]{""};
          promptUserInput("",
            "Please enter the password.", "Password: ", text, true);
          password = (text[0] == null) ? "" : text[0];
        }
        out.writeEncodedString("password", "US-ASCII");
        // The false flag marks a plain login, not a password change.
        out.writeBoolean(false);
        out.writeEncodedString(password, "UTF8");
        resp = requestAny(out, new byte[]{});
        // Message 60 asks for a password change: the old and new passwords are sent with the flag
        // set to true.
        if (getMessageType(resp) == 60) {
          logInfo("SSHHost has requested that the user change their password.");
          String[] text = new String[]{""};
          promptUserInput("",
            "Please enter a new password.", "New password: ", text, true);
          text[0] = (text[0] == null) ? "" : text[0];

          logInfo("Requesting new user password.");
          out = createPacket((byte) 50);
          out.writeEncodedString(userName, "UTF8");
          out.writeEncodedString(service, "US-ASCII");
          out.writeEncodedString("password", "US-ASCII");
          out.writeBoolean(true);
          out.writeEncodedString(password, "UTF8");
          out.writeEncodedString(text[0], "UTF8");
          resp = requestAny(out, new byte[]{});
          // The new password is stored unless the server answered with failure.
          if (getMessageType(resp) != 51) {
            password = text[0];
          }
        }
        if (doNotRepeatAuthMethods) {
          authMethodUsed[2] = true;
        }
      } else if ((ByteArrays.contains(methods,
                                   "keyboard-interactive")) && !authMethodUsed[4]) {
        authType = "Keyboard-Interactive";
        logInfo("Attempting keyboard-interactive authentication.");
        out.writeEncodedString("keyboard-interactive",
              "US-ASCII");
        out.writeString("");
        out.writeString("");
        resp = requestAny(out, new byte[]{});
        // Each info request (60) holds a name, instructions, language and a prompt count, followed
        // by prompt and echo pairs; the answers go back in message 61.
        while (getMessageType(resp) == 60) {
          String tag = resp.readString();
          String instructions = resp.readString();
          String language = resp.readString();
          int numPrompts = resp.readInt();
          String[] answer = new String[]{""};
          out = createPacket((byte) 61);
          out.writeInt(numPrompts);
          // With no prompts the handler is still called with an empty prompt, but only the zero
          // count is sent back.
          if (numPrompts == 0) {
            promptUserInput(tag, instructions, "",
              answer, false);
          } else {
            for (int i = 0; i < numPrompts; i++) {
              String prompt = resp.readString();
              boolean echo = resp.readBoolean();
              // Example: pattern "*password*" matches the prompt "Password:" after lowercasing, so
              // the stored password is filled in before the handler sees it; the handler may still
              // change it.
              if (WildcardMatcher.matches(
                prompt.toLowerCase().trim(), this.passwordPrompt.toLowerCase())) {
                answer[0] = password;
              }
              promptUserInput(tag, instructions, prompt,
                answer, echo);
              answer[0] = (answer[0] == null) ? "" : answer[0];
              out.writeString(answer[0]);
              // Cleared so the next prompt is not pre-filled from this one.
              answer[0] = "";
            }
          }
          resp = requestAny(out, new byte[]{});
        }
        if (doNotRepeatAuthMethods) {
          authMethodUsed[4] = true;
        }
      } else {
        // No method applies, so the failure lists what the server allows.
        String msg = "Cannot authenticate with provided credentials. The following authentication"
            + " methods are available for this user: "
            + ret + ".";
        throw new BaseException(1032, msg);
      }

      if (getMessageType(resp) == 51) {
        // A failure carries a new method list and a partial-success flag; the list is split again
        // on the next pass.
        ret = resp.readString();
        boolean partialSuccess = resp.readBoolean();
        // Partial success means this method was accepted and the server wants another; the loop
        // goes on.
        if (partialSuccess) {
          logInfo(authType + " authentication succeeded.");
        } else if ((fallbackKeyboardAuth || tryAllAuthMethods)
                    && (ByteArrays.contains(methods, "password"))
                    && authMethodUsed[2] && !attemptedTwice) {
          authMethodUsed[2] = false;
          attemptedTwice = true;
        } else if ((fallbackKeyboardAuth)
                    && (ByteArrays.contains(methods,
                          "keyboard-interactive")
                          && !authMethodUsed[4])) {
          logInfo(authType + " authentication failed. Attemping keyboard-interactive authentication.");

        } else if (tryAllAuthMethods
                       && (((ByteArrays.contains(methods, "password"))
                               && !authMethodUsed[2] && (password != null) && (password.length() > 0))
                       || ((ByteArrays.contains(methods, "publickey"))
                               && !authMethodUsed[3]
                               && (getCertKeyType() != 0))
                       || ((ByteArrays.contains(methods,
                                 "gssapi-with-mic"))
                               && !authMethodUsed[5] && gssapiAvailable
                               && (getAuthMethod() == 5))
                       || ((ByteArrays.contains(methods,
                                 "keyboard-interactive")) && !authMethodUsed[4]))) {
          logInfo(authType + " authentication failed.");
        } else {
          // No retry rule applies, so authentication fails with the allowed methods in the
          // message.
          String msg = authType
              + " authentication failed. The following authentication methods are available for"
              + " this user: " + ret + ".";
          throw new BaseException(1032, msg);
        }
      } else {
        // Any reply other than failure after a method is taken as success, and the loop condition
        // then ends the loop.
        logInfo(authType + " authentication succeeded.");
      }
    }
    // Delayed compression is only switched on once authentication has succeeded.
    if (serverCompressionName.equals("zlib@openssh.com")) {
      enableDelayedCompression();
    }
    logInfo("Successfully authenticated user for service \"" + service + "\".");
    authenticated = true;
  }

  /**
   * Request Terminal (pty) on channel.
   */
  protected void requestTerminal(SshChannel ch, String terminal, int width,
      int height, boolean inPixels, String terminalModes) {
    // Sends a "pty-req" with a reply and throws 1033 if the server answers with channel failure
    // (100).
    int channelId = ch.getChannelId();
    logInfo("Attempting to open " + terminal + " terminal for channel [" + channelId + "].");
    ByteInput out = createPacket((byte) 98);
    out.writeInt(ch.getRemoteChannelId());
    out.writeString("pty-req");
    out.writeBoolean(true);
    out.writeString(terminal);
    // Only one size pair is filled: 80 by 24 characters gives (80, 24, 0, 0), while pixels give
    // (0, 0, width, height).
    out.writeInt(inPixels ? 0 : width);
    out.writeInt(inPixels ? 0 : height);
    out.writeInt(inPixels ? width : 0);
    out.writeInt(inPixels ? height : 0);
    out.writeByteString(ByteArrays.toByteArray(terminalModes));
    ByteInput resp = requestAny(out, new byte[]{});
    if (getMessageType(resp) == 100) {
      String msg = "Could not open " + terminal + " terminal for channel [" + channelId + "].";
      throw new BaseException(1033, msg);
    }
    logInfo("Successfully opened " + terminal + " terminal for channel [" + channelId + "].");
  }

  /**
   * Sends a window-change request on the channel.
   */
  protected void requestWindowChange(SshChannel ch, int width, int height,
      boolean inPixels) {
    // Sends "window-change" without asking for a reply and does not wait for an answer.
    int channelId = ch.getChannelId();
    logInfo("Attempting to update terminal size for channel [" + channelId + "].");
    ByteInput out = createPacket((byte) 98);
    out.writeInt(ch.getRemoteChannelId());
    out.writeString("window-change");
    // The false flag asks for no reply.
    out.writeBoolean(false);
    out.writeInt(inPixels ? 0 : width);
    out.writeInt(inPixels ? 0 : height);
    out.writeInt(inPixels ? width : 0);
    out.writeInt(inPixels ? height : 0);
    sendPacket(out);
    logInfo("Successfully update terminal size for channel [" + channelId + "].");
  }

  /**
   * Request Service.
   */
  protected void requestChannelService(SshChannel ch, String serviceType, String serviceName)
      throws BaseException {
    // For a subsystem the name goes first in log text, so "subsystem" with "sftp" reads "sftp
    // subsystem".
    String serviceDesc = "";
    if (serviceType.equalsIgnoreCase
            ("subsystem") && (serviceName != null) && (serviceName.length() > 0)) {
      serviceDesc += serviceName + " ";
    }
    serviceDesc += serviceType;
    int channelId = ch.getChannelId();
    logInfo("Attempting to start service \"" + serviceDesc + "\" on channel [" + channelId + "].");
    ByteInput out = createPacket((byte) 98);
    out.writeInt(ch.getRemoteChannelId());
    out.writeString(serviceType);
    out.writeBoolean(true);
    // The name is sent in the client charset only when it is not empty, so a "shell" request
    // without a name has no extra field.
    if ((serviceName != null) && (serviceName.length() > 0)) {
      out.writeEncodedString(serviceName, getCharset());
    }
    ByteInput resp = requestAny(out, new byte[]{});
    // Channel failure (100) becomes code 1033; any other reply counts as success.
    if (getMessageType(resp) == 100) {
      String msg = "Channel request failed: could not start \"" + serviceDesc + "\".";
      throw new BaseException(1033, msg);
    }
    logInfo("Successfully started service \"" + serviceDesc + "\" on channel [" + channelId + "].");
  }

  @Override
  protected boolean handlePacket(ByteInput buf) {
    if (kexState != 4) {
      return handleDhMessage(buf);
    }
    switch (getMessageType(buf)) {
      case 53:
        // The banner text is only logged.
        logInfo("Userauth banner: " + buf.readText("UTF8"));
        break;
      case 64:
        // Reported as status 1032 built from two ints and a text.
        onServerStatus(1032, "(" + buf.readInt() + "." + buf.readInt() + ") "
            + buf.readText("UTF8"));
        break;
      default:
        return super.handlePacket(buf);
    }
    return true;
  }

  /**
   * Splits a public key line into algorithm, base64 blob and comment and returns the decoded blob;
   * any other shape or a decode failure gives an empty array.
   */
  protected byte[] parseSignedCertificate(String signedCert, String[] signingAlgorithm) {
    try {
      if (ByteArrays.isEmpty(signedCert)) {
        return EMPTY_BYTES;
      }
      String[] parts = ByteArrays.tokenize(signedCert, " ", true, false);
      if (parts.length != 3) {
        return EMPTY_BYTES;
      }
      // The algorithm is returned through the first array slot when one is given.
      if ((signingAlgorithm != null)
                  && (signingAlgorithm.length > 0)) {
        signingAlgorithm[0] = parts[0];
      }
      return ByteArrays.decodeBase64(parts[1]);
    } catch (Exception ex) {
      return EMPTY_BYTES;
    }
  }

  private String formatTime(long seconds) {
    // Formats seconds since the epoch for the expiry log message.
    return new DateFormatter("").withSeconds((int) seconds).format("yyyy-MM-dd HH:mm:ss");
  }

  /**
   * Parses an RSA host certificate and returns a table with the plain host key, the CA key and
   * "True" or "False"; any parse failure gives "False" with the raw blob as host key.
   */
  protected Hashtable parseSignedHostKey(byte[] hostKey) {
    Hashtable result = new Hashtable<>();
    CollectionUtil.put(result, "HostKey", hostKey);
    CollectionUtil.put(result, "CAKey", EMPTY_BYTES);
    CollectionUtil.put(result, "Result", "True");
    try {
      ByteInput buf = new ByteInput(hostKey);
      // Fields are read in certificate order; every one must be read so the position ends at the
      // start of the signature.
      String type = buf.readString();
      byte[] nonce = buf.readByteString();

      byte[] rsaExponent = buf.readByteString();
      byte[] rsaModulus = buf.readByteString();
      byte[] serial = buf.readBytes(8);
      int keyType = buf.readInt();
      String keyId = buf.readString();
      byte[] principals = buf.readByteString();
      long validAfter = buf.readLong();
      long validBefore = buf.readLong();
      byte[] CriticalOptions = buf.readByteString();
      byte[] Extensions = buf.readByteString();
      byte[] Reserved = buf.readByteString();
      byte[] caKey = buf.readByteString();

      // parse caKey
      ByteInput caBuf = new ByteInput(caKey);
      // The CA key's type string is skipped; its exponent and modulus are kept for checking the
      // signature.
      caBuf.readString();
      byte[] caRsaExponent = caBuf.readByteString();
      byte[] caRsaModulus = caBuf.readByteString();

      // a host certificate (type 2) names the hosts it is for; one that names none is for any host
      boolean forThisHost = (keyType == 2) && (principals.length == 0);
      // Any principal equal to the remote host, ignoring case, makes the certificate valid for
      // this host.
      for (ByteInput names = new ByteInput(principals); (keyType == 2) && (names.remaining() > 0); ) {
        forThisHost |= names.readString().equalsIgnoreCase(getRemoteHost());
      }
      if (!forThisHost) {
        logInfo("The server host key is not a host certificate for " + getRemoteHost() + ".");
        CollectionUtil.put(result, "Result", "False");
      }

      long currentTime = ByteArrays.currentTimeSeconds();
      // validBefore is compared unsigned, so the all-ones value never expires.
      if ((currentTime >= validAfter) && (Long.compareUnsigned(currentTime, validBefore) <= 0)) {
        // everything read so far is the signed part of the certificate
        int sigLen = buf.getPosition();
        buf.rewind();
        byte[] signedData = buf.readBytes(sigLen);

        byte[] blob = buf.readByteString();

        ByteInput signBuf = new ByteInput(blob);
        type = signBuf.readString();
        byte[] sig = signBuf.readByteString();
        SignedHostKeyData caKeyData = new SignedHostKeyData();
        caKeyData.exponent = caRsaExponent;
        caKeyData.modulus = caRsaModulus;
        // Signature type picks the hash: rsa-sha2-512 gives SHA512, rsa-sha2-256 gives SHA256,
        // otherwise SHA1.
        String hash = type.equals("rsa-sha2-512") ? "SHA512" : type.equals("rsa-sha2-256") ? "SHA256" : "SHA1";
        if (!KeyExchangeUtil.verifySignature(caKeyData, sig, signedData, hash)) {
          logInfo("Failed to verify signed host key.");
          CollectionUtil.put(result, "Result", "False");
        }
      } else {
        logInfo("The server host key is expired.(valid after: " + formatTime(validAfter)
                  + "  valid before: " + formatTime(validBefore) + ").");
        CollectionUtil.put(result, "Result", "False");
      }

      // The host key entry is rebuilt as a plain "ssh-rsa" blob from the certificate's exponent
      // and modulus.
      ByteInput rsaKeyBlob = new ByteInput();
      rsaKeyBlob.writeString("ssh-rsa");
      rsaKeyBlob.writeByteString(rsaExponent);
      rsaKeyBlob.writeByteString(rsaModulus);
      CollectionUtil.put(result, "HostKey", rsaKeyBlob.toByteArray());
      CollectionUtil.put(result, "CAKey", caKey);
    } catch (Exception ex) {
      logInfo("Failed to parse signed host key: " + BaseException.messageOf(ex));
      CollectionUtil.put(result, "Result", "False");
    }
    return result;
  }

  /**
   * Enforces message order during key exchange and advances kexState; an out-of-order message
   * throws 13003.
   */
  private boolean handleDhMessage(ByteInput buf) {
    if (AlgorithmNames.isGroupExchange(kexAlgorithm)) {
      switch (getMessageType(buf)) {
        // In group exchange the group (31) is only valid in state 1 and moves to state 2.
        case 31:
          if (kexState != 1) {
            throw new BaseException(13003, "Received unexpected message SSH_MSG_KEX_DH_GEX_GROUP"
                                               + " from server.");
          }
          handleDhGroupParams(buf);
          kexState = 2;
          break;
        // The group exchange reply (33) is only valid in state 2 and moves to state 3.
        case 33:
          if (kexState != 2) {
            throw new BaseException(13003, "Received unexpected message SSH_MSG_KEX_DH_GEX_REPLY"
                                               + " from server.");
          }
          handleDhReply(buf);
          kexState = 3;
          break;
        default:
          // Other messages go to the superclass handler, not to this class's handlePacket.
          return super.handlePacket(buf);
      }
    } else {
      switch (getMessageType(buf)) {
        // Without group exchange, 31 is the reply and is only valid in state 1, moving straight to
        // state 3.
        case 31:
          if (kexState != 1) {
            throw new BaseException(13003, "Received unexpected message SSH_MSG_KEXDH_REPLY from"
                                               + " server.");
          }
          handleDhReply(buf);
          kexState = 3;
          break;
        default:
          return super.handlePacket(buf);
      }
    }
    return true;
  }

  /**
   * Reads the server reply: host key, server public value and signature, in that order.
   */
  protected void handleDhReply(ByteInput buf) {
    logInfo("Verifying server's Diffie-Hellman key exchange response.");
    byte[] keyBlob = buf.readByteString();
    setHostKeyBlob(keyBlob);
    byte[] caKey = EMPTY_BYTES;
    String hostIssuer = "";
    String hostCert = "";
    boolean signedKey = false;
    HostKey hk;
    // Host certificates are parsed to a plain key, X.509 keys carry issuer and subject, and other
    // keys are used as sent.
    if (hostKeyAlgorithm.equalsIgnoreCase("ssh-rsa-cert-v01@openssh.com")) {
      Hashtable signedHostKey = parseSignedHostKey(keyBlob);
      hk = new HostKey(10,
          (byte[]) CollectionUtil.get(signedHostKey, "HostKey"), "", "");
      caKey = (byte[]) CollectionUtil.get(signedHostKey, "CAKey");
      // Only a certificate that passed the host, validity and signature checks counts as signed.
      signedKey = ByteArrays.equalsIgnoreCase("true", (String) CollectionUtil.get(signedHostKey, "Result"));
    } else if (isX509Algorithm(hostKeyAlgorithm)) {
      hk = new HostKey(keyBlob);
      hostIssuer = hk.getCertIssuer();
      hostCert = hk.getCertSubject();
    } else {
      hk = new HostKey(10, keyBlob, "", "");
    }

    // On the first exchange of a connection the key goes through the accept checks; later
    // exchanges only compare keys.
    if (receivedHostKey == null) {
      receivedHostKey = hk;
      boolean[] accepted = new boolean[]{acceptHostKey};

      if (expectedHostKey != null) {
        PublicKey expectedKey = expectedHostKey.getPublicKey();
        PublicKey receivedKey = receivedHostKey.getPublicKey();
        if ((expectedKey != null)
                && (receivedKey != null)) {
          // A configured expected key overrides acceptHostKey in both directions.
          accepted[0] = expectedKey.equals(receivedKey);
        }
      }

      String fingerPrint = receivedHostKey.getFingerprint(getFingerprintHashAlgorithm());
      if ((acceptedFingerprint != null)
              && (acceptedFingerprint.length() > 0)) {
        String[] fingerPrints = ByteArrays.tokenize(acceptedFingerprint, ",", true, false);
        if ((fingerPrints != null) && (fingerPrints.length > 0)) {
          for (int i = 0; !accepted[0]
                              && (i < fingerPrints.length); i++) {
            // Stops at the first match.
            accepted[0] |= fingerPrint.equalsIgnoreCase(fingerPrints[i]);
          }
          if (!accepted[0]) {
            // the accepted fingerprints may have been computed with another hash algorithm
            String[] hashAlgorithms = new String[]{"SHA256", "SHA1", "MD5"};
            String fingerPrintTmp;
            for (int i = 0; i < hashAlgorithms.length; i++) {
              if (ByteArrays.equalsIgnoreCase(hashAlgorithms[i], getFingerprintHashAlgorithm())) { // already tried
                continue;
              }
              fingerPrintTmp = receivedHostKey.getFingerprint(hashAlgorithms[i]);
              for (int j = 0; !accepted[0]
                                  && (j < fingerPrints.length); j++) {
                accepted[0] |= fingerPrintTmp.equalsIgnoreCase(fingerPrints[j]);
              }
              if ((accepted[0])) { // found one
                break;
              }
            }
          }
        }
      }

      // A valid certificate is accepted when its CA key equals the decoded configured CA key.
      if (!accepted[0] && signedKey && (caKey.length > 0)
              && (!ByteArrays.isEmpty(serverCaKey))
              && ByteArrays.bytesEqual(caKey, parseSignedCertificate(serverCaKey,
                                                      (String[]) null))) {
        accepted[0] = true;
      }

      String hostKeyVerificationMessage = "";
      if (isX509Algorithm(hostKeyAlgorithm)) {
        String[] errorText = new String[1];
        String[] errorMessage = new String[1];
        int hostKeyError = 0;
        try {
          hostKeyError = HostKeyVerifier.verify(receivedHostKey, new Vector(), getRemoteHost(), "", 0, "", "", errorText, errorMessage);
        } catch (Exception ex) {
          hostKeyError = 1030;
          errorMessage[0] = BaseException.messageOf(ex);
        }
        // A verifier result of 0 accepts; a thrown error counts as 1030 and its message is passed
        // on.
        accepted[0] |= hostKeyError == 0;
        if (!ByteArrays.isEmpty(errorMessage[0])) {
          hostKeyVerificationMessage = errorMessage[0];
        }
      }
      // The user handler gets the final say and can reverse the decision either way.
      verifyHostKey(keyBlob, fingerPrint, this.hostKeyAlgorithm,
        hostIssuer, hostCert, hostKeyVerificationMessage, accepted);

      if (!accepted[0]) {
        throw new BaseException(1030, "Server's host key has been rejected by user.");
      }
    } else {
      // Need to verify that this rekey is using the same host key.
      logInfo("Verifying that server's host key matches original.");
      // The key from this rekey must equal the key from the first exchange.
      PublicKey expectedKey = hk.getPublicKey();
      PublicKey receivedKey = receivedHostKey.getPublicKey();
      boolean keysMatch = false;
      if ((expectedKey != null)
                && (receivedKey != null)) {
        keysMatch = expectedKey.equals(receivedKey);
      }
      if (!keysMatch) {
        throw new BaseException(1030, "Server's host key was different during key renegotiation.");
      } else {
        logInfo("Verified server's host key matched original.");
      }
    }

    // Extract the Kexdh reply/kexdhgex reply;
    if (AlgorithmNames.isEcdh(kexAlgorithm)) {
      // The server public value is read as raw bytes for ECDH or as an unsigned number for DH.
      setEcServerPublic(buf.readByteString());
    } else {
      setDhServerPublic(new BigInteger(1, buf.readByteString()));
    }
    byte[] sig = buf.readByteString();

    // Needs the server public value and host key stored above.
    computeExchangeHash();

    // A certificate's signature is checked as plain "ssh-rsa".
    String keyType = hostKeyAlgorithm.equals("ssh-rsa-cert-v01@openssh.com") ? "ssh-rsa"
            : hostKeyAlgorithm;
    if (!verifySignature(receivedHostKey, keyType, sig, getExchangeHash())) {
      throw new BaseException(1031, "Cannot verify server host key.");
    }
    logInfo("Diffie-Hellman key exchange complete. Calculating key sets.");
    deriveKeys();

    // Outgoing keys are switched here only when initialKexPending is false.
    if (!initialKexPending) {
      activateOutgoingKeys();
    }
  }

  @Override
  protected void activateOutgoingKeys() {
    logInfo("Sending new key packet to server. Setting client keys.");
    // NEWKEYS (21) is sent before outgoing encryption changes, so the message itself goes out
    // under the old keys.
    sendPacketNow(createPacket((byte) 21), true);
    initEncryption(clientCipherName, clientIv, clientEncKey,
        clientMacName, clientMacKey, clientCompressionName);
  }

  @Override
  protected void activateIncomingKeys() throws BaseException {
    logInfo("Received new key packet from server. Setting server keys.");
    super.initDecryption(serverCipherName, serverIv, serverEncKey,
        serverMacName, serverMacKey, serverCompressionName);
  }

  /**
   * Returns the first configured signing algorithm that suits the local key type, in list order;
   * if none suits, it throws 1032.
   */
  private String getSigningAlgorithm() {
    String PubKeyAuthSigAlgorithms = ",";
    if (pubKeyAuthSigAlgorithms != null) {
      // A trailing comma is appended before the list is split.
      PubKeyAuthSigAlgorithms = pubKeyAuthSigAlgorithms + PubKeyAuthSigAlgorithms;
    }
    String[] algs = ByteArrays.tokenize(PubKeyAuthSigAlgorithms, ",", true, true);
		for (int i = 0; i < algs.length; i++) {
			String signValue = algs[i].trim();
			// With an empty list, any algorithm for the key type matches, so the first pass
			// decides.
			if (((ByteArrays.isEmpty(pubKeyAuthSigAlgorithms))
									|| (ByteArrays.equalsIgnoreCase(signValue, "ssh-rsa")))
              && (getCertKeyType() == 1)) {
				return "ssh-rsa";
			} else if (((ByteArrays.isEmpty(pubKeyAuthSigAlgorithms))
									|| (ByteArrays.equalsIgnoreCase(signValue, "ssh-dss"))) && (getCertKeyType() == 2)) {
				return "ssh-dss";
			} else if (((ByteArrays.isEmpty(pubKeyAuthSigAlgorithms))
									|| ByteArrays.equalsIgnoreCase(signValue, "ecdsa-sha2-nistp256")
									|| ByteArrays.equalsIgnoreCase(signValue, "ecdsa-sha2-nistp384")
									|| ByteArrays.equalsIgnoreCase(signValue, "ecdsa-sha2-nistp521"))
              && (getCertKeyType() == 3)) {
				// the algorithm name is the first string of the key blob
				byte[] blob = encodePublicKey(getHostKey());
				ByteInput buf = new ByteInput(blob);
				return buf.readString();
			} else if (((ByteArrays.isEmpty(pubKeyAuthSigAlgorithms))
									|| ByteArrays.equalsIgnoreCase(signValue, "ssh-ed448"))
              && (getCertKeyType() == 4)) {
				// This branch is checked before ssh-ed25519 with the same key type, so an empty
				// list gives "ssh-ed448" for key type 4; with the default list, key type 4 gives
				// "ssh-ed25519".
				return "ssh-ed448";
			} else if (((ByteArrays.isEmpty(pubKeyAuthSigAlgorithms))
									|| ByteArrays.equalsIgnoreCase(signValue, "ssh-ed25519"))
              && (getCertKeyType() == 4)) {
				return "ssh-ed25519";
			} else if (ByteArrays.equalsIgnoreCase(signValue, "x509v3-sign-rsa")
								&& (getCertKeyType() == 1) && !getHostKey().isPlainKey()) {
				return "x509v3-sign-rsa";
			} else if (ByteArrays.equalsIgnoreCase(signValue, "x509v3-sign-dss")
								&& (getCertKeyType() == 2) && !getHostKey().isPlainKey()) {
				return "x509v3-sign-dss";
			}
		}
		// Which of the two messages is thrown depends on whether a list was configured.
		if (ByteArrays.isEmpty(pubKeyAuthSigAlgorithms)) {
			throw new BaseException(1032,
					"Cannot find a valid client signing algorithm.");
		}
		String msg =
			"The client signing algorithm is not available: " + pubKeyAuthSigAlgorithms;
		throw new BaseException(1032, msg);
  }
}
