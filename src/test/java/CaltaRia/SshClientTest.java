/*
 * Drives SshClient against local sshd instances run by the Sshd helper, covering password,
 * keyboard-interactive, key and certificate logins, host key checks, algorithm choices, channel
 * requests, a pty and local forwarding. Each test builds a client around an Events handler, which
 * records channel output, the exit status, closed and EOF channel ids and the last host key
 * fingerprint. Settings are applied before setConnected, which returns once the client is logged
 * in. Commands then run by polling incoming packets until the handler has seen the channel close.
 * One shared server serves most tests, while tests that need another sshd configuration start and
 * stop their own.
 */
package CaltaRia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SSH client jobs (D1 login and algorithms, D2 commands and pty, D3 port forward) against a local
 * OpenSSH server.
 */
class SshClientTest
{
	/**
	 * Started once for the class. Key files and authorized_keys are read and written in its
	 * directory.
	 */
	static Sshd sshd;

	@BeforeAll
	static void startServer() throws Exception
	{
		sshd = Sshd.start();
	}

	@AfterAll
	static void stopServer()
	{
		// If startup failed, sshd is null and there is nothing to stop.
		if (sshd != null) {
			sshd.stop();
		}
	}

	/** Collects what the server sends on channels. */
	static class Events implements ContentHandler
	{
		/**
		 * Data from every channel is appended here, so a reused handler must be cleared between
		 * commands.
		 */
		StringBuilder output = new StringBuilder();
		/**
		 * Stays -1 until the server sends an exit-status request.
		 */
		int exitStatus = -1;
		/**
		 * run() waits for its channel id to show up here.
		 */
		Set<String> closed = new HashSet<>();
		/**
		 * Port forwarding waits here instead, because the far end closes its socket and the
		 * channel reports EOF.
		 */
		Set<String> eof = new HashSet<>();
		/**
		 * Holds the last fingerprint offered for checking and is overwritten on each connect.
		 */
		String fingerprint;

		/**
		 * Bytes are turned into text with the platform's default charset.
		 */
		public void channelData(String channelId, byte[] data) { output.append(new String(data)); }
		public void channelRequest(String channelId, String request, byte[] data, boolean[] accept)
		{
			if (request.equals("exit-status")) {
				// The status field is read as decimal text and parsed. For example, "exit 3" gives
				// 3.
				exitStatus = Integer.parseInt(new String(SshFieldCodec.decodeField(data, "status")));
			}
		}
		public void channelClosed(String channelId) { closed.add(channelId); }
		/**
		 * Records the fingerprint and leaves accept as it came, so the outcome depends on the
		 * client's own settings.
		 */
		public void verifyServerKey(byte[] hostKey, String fingerprint, String keyAlgorithm, String certIssuer, String certSubject,
				String message, boolean[] accept) { this.fingerprint = fingerprint; }
		public void warning(int code, String message) {}
		public void serverMessage(String address, int port, String message) {}
		public void error(int code, String message) {}
		public void status(int code, String message) {}
		public void channelOpened(String channelId) {}
		public void channelOpenRequest(String channelId, String type, byte[] data, boolean[] accept) {}
		public void channelReady(String channelId) {}
		public void channelRequestNoReply(String channelId, String request, byte[] data) {}
		public void channelEof(String channelId) { eof.add(channelId); }
		public void customAuth(String[] arguments) {}
		public void debug(String message) {}
		public void log(int level, String origin, String message) {}
		public void prompt(String name, String instructions, String prompt, String[] answer, boolean echo) {}
	}

	/**
	 * The settings text holds one name=value per line. setConnected is called last, because it
	 * connects and logs in with everything set before it.
	 */
	static SshClient connect(Events events, String password, String settings)
	{
		SshClient ssh = new SshClient(events, null);
		ssh.setUserName(Sshd.USER);
		ssh.setPassword(password);
		ssh.config(settings);
		ssh.setConnected("127.0.0.1", sshd.port);
		return ssh;
	}

	static String run(SshClient ssh, Events events, String command)
	{
		// execute returns the id of the new channel, which the loop then waits on.
		String channel = ssh.execute(command);
		// Blocks until the server closes that channel, so every output byte and the exit status
		// have arrived by then.
		while (!events.closed.contains(channel)) {
			ssh.pollIncoming();
		}
		return events.output.toString();
	}

	@Test
	void passwordLoginRunsCommandWithOutputAndExitStatus()
	{
		Events events = new Events();
		SshClient ssh = connect(events, Sshd.PASSWORD, "SSHAcceptAnyServerHostKey=true");
		assertTrue(ssh.isAuthenticated());
		// $(whoami) expands on the server to the login user, and exit 3 only changes the status,
		// not the output.
		assertEquals("hello sshtest\n", run(ssh, events, "echo hello $(whoami); exit 3"));
		assertEquals(3, events.exitStatus);
		// new keys, and the session goes on under them
		ssh.config("SSHKeyRenegotiate");
		events.output.setLength(0);
		// A new channel may get an id already in closed, which would make run() return at once.
		events.closed.clear();
		assertEquals("again\n", run(ssh, events, "echo again"));
		ssh.disconnect();
		assertTrue(!ssh.isConnected());
	}

	@Test
	void wrongPasswordIsRejected()
	{
		// The rejection surfaces from setConnected inside connect as a BaseException.
		BaseException error = assertThrows(BaseException.class, () -> connect(new Events(), "wrong", "SSHAcceptAnyServerHostKey=true"));
		assertEquals(1032, error.getCode());
	}

	@Test
	void keyboardInteractiveLoginThroughPam() throws Exception
	{
		// This server refuses plain password authentication, so the login has to go through PAM's
		// prompts.
		Sshd pam = Sshd.start("PasswordAuthentication no", "KbdInteractiveAuthentication yes", "UsePAM yes");
		try {
			// the password answers the prompts that match PasswordPrompt; the handler sees each prompt
			StringBuilder prompts = new StringBuilder();
			Events events = new Events() {
				// Only prompt is overridden, so every prompt the server sends is recorded.
				public void prompt(String name, String instructions, String prompt, String[] answer, boolean echo) { prompts.append(prompt); }
			};
			SshClient ssh = new SshClient(events, null);
			ssh.setUserName(Sshd.USER);
			ssh.setPassword(Sshd.PASSWORD);
			ssh.config("SSHAcceptAnyServerHostKey=true\nPasswordPrompt=password*");
			ssh.setConnected("127.0.0.1", pam.port);
			// The server sent one prompt, and it was answered from the password without the
			// handler filling in an answer.
			assertEquals("Password: ", prompts.toString());
			assertEquals("pam\n", run(ssh, events, "echo pam"));
			ssh.disconnect();
		} finally {
			pam.stop();
		}
	}

	@Test
	void rsaEcAndEd25519KeysLogIn() throws Exception
	{
		// PKCS#8 files, a PKCS#1 RSA key (RsaPrivateKeySequence), a SEC1 EC key (EcKeyDecoder) and ssh-keygen's default format
		for (String key : new String[] {"id_rsa", "id_ecdsa", "id_rsa_pem", "id_ecdsa_pem", "id_rsa_openssh", "id_ecdsa_openssh", "id_ed25519"}) {
			Events events = new Events();
			SshClient ssh = new SshClient(events, null);
			ssh.setUserName(Sshd.USER);
			// The private key file goes through setHostKey, the same call used for client keys.
			ssh.setHostKey(new HostKey(1, Files.readAllBytes(sshd.dir.resolve(key)), "", ""));
			// the key file's public key blob, as its .pub line holds it
			assertEquals(new HostKey(1, Files.readAllBytes(sshd.dir.resolve(key + ".pub")), "", "").getFingerprint("SHA256"), ssh.getHostKey().getFingerprint("SHA256"), key);
			ssh.setAcceptHostKey(true);
			// ECDSA signatures are not in the default list
			ssh.config("SSHPubKeyAuthSigAlgorithms=ssh-rsa,ecdsa-sha2-nistp256,ssh-ed25519");
			ssh.setConnected("127.0.0.1", sshd.port);
			assertEquals("key\n", run(ssh, events, "echo key"), key);
			ssh.disconnect();
		}
		// A fresh ed25519 key protected with a passphrase.
		Sshd.run("ssh-keygen", "-q", "-t", "ed25519", "-N", "phrase", "-f", sshd.dir.resolve("id_encrypted").toString());
		// Loading it with an empty passphrase fails, and the message says the key is encrypted.
		BaseException error = assertThrows(BaseException.class, () -> new HostKey(1, Files.readAllBytes(sshd.dir.resolve("id_encrypted")), "", ""));
		assertTrue(error.getMessage().contains("encrypted"), error.getMessage());
	}

	@Test
	void keyLoginRunsFromAnotherPackage() throws Exception
	{
		// KeyLogin lives in another package, so this only compiles and passes if the calls it
		// makes are visible outside CaltaRia. It returns the status of "exit 5".
		assertEquals(5, CaltaRia.outside.KeyLogin.exitStatus(sshd.port, Sshd.USER, sshd.dir.resolve("id_ed25519"), sshd.dir.resolve("host_ecdsa.pub"), "exit 5"));
	}

	@Test
	void rsaCertificateSignsWithSha2() throws Exception
	{
		// a CA that authorized_keys trusts signs the RSA user key; OpenSSH takes RSA certificates only with SHA-2 signatures
		Sshd.run("ssh-keygen", "-q", "-t", "ecdsa", "-N", "", "-f", sshd.dir.resolve("ca").toString());
		// Appended, so the existing password and key entries in authorized_keys still work for
		// other tests.
		Files.write(sshd.dir.resolve("authorized_keys"), ("cert-authority " + sshd.read("ca.pub")).getBytes(), java.nio.file.StandardOpenOption.APPEND);
		Sshd.run("ssh-keygen", "-q", "-s", sshd.dir.resolve("ca").toString(), "-I", "test", "-n", Sshd.USER, sshd.dir.resolve("id_rsa.pub").toString());
		// Removes the leading type name, turning "<type> <blob> <comment>" into " <blob>
		// <comment>", so each loop pass can put its own algorithm in front.
		String certificate = sshd.read("id_rsa-cert.pub").trim().replaceFirst("^\\S+", "");
		for (String algorithm : new String[] {"rsa-sha2-256-cert-v01@openssh.com", "rsa-sha2-512-cert-v01@openssh.com"}) {
			Events events = new Events();
			SshClient ssh = new SshClient(events, null);
			ssh.setUserName(Sshd.USER);
			ssh.setHostKey(new HostKey(1, Files.readAllBytes(sshd.dir.resolve("id_rsa")), "", ""));
			// The setting is the chosen algorithm name followed by the certificate body.
			ssh.config("SSHAcceptAnyServerHostKey=true\nSignedSSHCert=" + algorithm + certificate);
			ssh.setConnected("127.0.0.1", sshd.port);
			assertEquals("cert\n", run(ssh, events, "echo cert"), algorithm);
			ssh.disconnect();
		}
	}

	@Test
	void packetLogShowsThePacketBytes()
	{
		StringBuilder log = new StringBuilder();
		Events events = new Events() {
			public void log(int level, String origin, String message) { log.append(message).append("\n"); }
		};
		// Connecting and disconnecting is enough, because the service request is sent during
		// login.
		connect(events, Sshd.PASSWORD, "SSHAcceptAnyServerHostKey=true\nLogSSHPackets=true").disconnect();
		// SSH_MSG_SERVICE_REQUEST "ssh-userauth": its 17 bytes, and no more
		assertTrue(log.toString().contains("SSH_MSG_SERVICE_REQUEST.\r\n05 00 00 00 0C 73 73 68 2D 75 73 65 72 61 75 74\r\n68 \n"), log.toString());
	}

	@Test
	void hostKeyIsAcceptedOrRejectedByFingerprint() throws Exception
	{
		HostKey serverKey = new HostKey(1, Files.readAllBytes(sshd.dir.resolve("host_ecdsa.pub")), "", "");
		String fingerprint = serverKey.getFingerprint("SHA256");
		Events events = new Events();
		// The setting is a comma-separated list. Login succeeds because the second entry matches
		// even though the first does not.
		SshClient ssh = connect(events, Sshd.PASSWORD, "SSHAcceptServerHostKeyFingerPrint=SHA256:wrong," + fingerprint);
		assertEquals(fingerprint, events.fingerprint);
		ssh.disconnect();
		// the ssh-ed25519 host key, its signature checked
		String edFingerprint = new HostKey(1, Files.readAllBytes(sshd.dir.resolve("host_ed25519.pub")), "", "").getFingerprint("SHA256");
		// Restricting the host key algorithm makes the server present its ed25519 key instead of
		// the ECDSA one.
		connect(events, Sshd.PASSWORD, "SSHPublicKeyAlgorithms=ssh-ed25519\nSSHAcceptServerHostKeyFingerPrint=" + edFingerprint).disconnect();
		assertEquals(edFingerprint, events.fingerprint);
		// an MD5 fingerprint in the list matches too
		connect(new Events(), Sshd.PASSWORD, "SSHAcceptServerHostKeyFingerPrint=" + serverKey.getFingerprint("MD5")).disconnect();
		BaseException error = assertThrows(BaseException.class,
				() -> connect(new Events(), Sshd.PASSWORD, "SSHAcceptServerHostKeyFingerPrint=SHA256:wrong"));
		assertEquals(1030, error.getCode());
		SshClient expected = new SshClient(new Events(), null);
		expected.setUserName(Sshd.USER);
		expected.setPassword(Sshd.PASSWORD);
		// Passes the expected key as an object instead of a fingerprint setting, with no
		// accept-any option.
		expected.setExpectedHostKey(serverKey);
		expected.setConnected("127.0.0.1", sshd.port);
		expected.disconnect();
	}

	@Test
	void hostCertificateIsAcceptedByItsCa() throws Exception
	{
		// as ssh-keygen makes it by default: the RSA CA signs with rsa-sha2-512, valid forever
		java.nio.file.Path dir = Files.createTempDirectory("hostca");
		// A separate temporary directory keeps these keys apart from the shared server's files.
		Sshd.run("ssh-keygen", "-q", "-t", "rsa", "-N", "", "-f", dir.resolve("ca").toString());
		Sshd.run("ssh-keygen", "-q", "-t", "rsa", "-N", "", "-f", dir.resolve("host").toString());
		Sshd.run("ssh-keygen", "-q", "-s", dir.resolve("ca").toString(), "-I", "host", "-h", dir.resolve("host.pub").toString());
		Sshd certified = Sshd.start("HostKey " + dir.resolve("host"), "HostCertificate " + dir.resolve("host-cert.pub"),
				"HostKeyAlgorithms ssh-rsa-cert-v01@openssh.com");
		try {
			for (String caKey : new String[] {"ca.pub", "host.pub"}) {
				SshClient ssh = new SshClient(new Events(), null);
				ssh.setUserName(Sshd.USER);
				ssh.setPassword(Sshd.PASSWORD);
				// The CA's public key line is given whole, with its trailing newline trimmed.
				ssh.config("SSHAcceptServerCAKey=" + new String(Files.readAllBytes(dir.resolve(caKey))).trim());
				if (caKey.equals("ca.pub")) {
					ssh.setConnected("127.0.0.1", certified.port);
					assertTrue(ssh.isAuthenticated());
					ssh.disconnect();
				} else {
					// The host's own key did not sign its certificate, so using it as the CA key
					// fails.
					assertEquals(1030, assertThrows(BaseException.class, () -> ssh.setConnected("127.0.0.1", certified.port)).getCode());
				}
			}
			// a certificate for other hosts, or a user certificate (no -h), is refused (sshd reads it again for each connection)
			for (String signing : new String[] {"-h -n 127.0.0.1", "-h -n otherhost", "-n 127.0.0.1"}) {
				// Runs through sh -c so the signing options split into separate arguments. Each
				// pass overwrites host-cert.pub, which the running sshd reads again on the next
				// connection.
				Sshd.run("sh", "-c", "ssh-keygen -q -s " + dir.resolve("ca") + " -I host " + signing + " " + dir.resolve("host.pub"));
				SshClient ssh = new SshClient(new Events(), null);
				ssh.setUserName(Sshd.USER);
				ssh.setPassword(Sshd.PASSWORD);
				ssh.config("SSHAcceptServerCAKey=" + new String(Files.readAllBytes(dir.resolve("ca.pub"))).trim());
				// Only a host certificate that names the address connected to passes. otherhost
				// names another host, and the third option set has no -h.
				if (signing.equals("-h -n 127.0.0.1")) {
					ssh.setConnected("127.0.0.1", certified.port);
					ssh.disconnect();
				} else {
					assertEquals(1030, assertThrows(BaseException.class, () -> ssh.setConnected("127.0.0.1", certified.port)).getCode(), signing);
				}
			}
		} finally {
			certified.stop();
		}
	}

	@Test
	void eachCipherMacAndCompressionCarriesData()
	{
		// Each entry is cipher:MAC:compression. The GCM and chacha20 entries leave the MAC field
		// empty, so no MAC setting is sent for them.
		String[] settings = {"aes128-ctr:hmac-sha2-256:none", "aes192-ctr:hmac-sha1:none", "aes256-ctr:hmac-sha2-512-etm@openssh.com:zlib@openssh.com",
				"aes128-gcm@openssh.com::none", "aes256-gcm@openssh.com::none", "chacha20-poly1305@openssh.com::none",
				"aes128-cbc:hmac-sha1-etm@openssh.com:none", "aes256-cbc:hmac-sha2-256-etm@openssh.com:none"};
		for (String setting : settings) {
			// The -1 limit keeps empty fields, so parts always has three entries here.
			String[] parts = setting.split(":", -1);
			Events events = new Events();
			SshClient ssh = connect(events, Sshd.PASSWORD, "SSHAcceptAnyServerHostKey=true\nSSHEncryptionAlgorithms=" + parts[0]
					+ (parts[1].isEmpty() ? "" : "\nSSHMacAlgorithms=" + parts[1]) + "\nSSHCompressionAlgorithms=" + parts[2]);
			// 3000 zero bytes encode to 3000 / 3 * 4 = 4000 base64 characters, and -w0 adds no
			// newline, so the length is exact.
			assertEquals(4000, run(ssh, events, "head -c 3000 /dev/zero | base64 -w0").length(), setting);
			ssh.disconnect();
		}
	}

	@Test
	void eachKeyExchangeAgrees()
	{
		String[] kex = {"curve25519-sha256", "curve25519-sha256@libssh.org", "ecdh-sha2-nistp256", "ecdh-sha2-nistp384",
				"ecdh-sha2-nistp521", "diffie-hellman-group-exchange-sha256", "diffie-hellman-group-exchange-sha1",
				"diffie-hellman-group16-sha512", "diffie-hellman-group18-sha512", "diffie-hellman-group14-sha256",
				"diffie-hellman-group14-sha1", "diffie-hellman-group1-sha1"};
		for (String name : kex) {
			Events events = new Events();
			SshClient ssh = connect(events, Sshd.PASSWORD, "SSHAcceptAnyServerHostKey=true\nSSHKeyExchangeAlgorithms=" + name
					+ "\nSSHPublicKeyAlgorithms=" + (name.startsWith("ecdh") ? "ecdsa-sha2-nistp256" : "ssh-rsa"));
			assertEquals("kex\n", run(ssh, events, "echo kex"), name);
			ssh.disconnect();
		}
	}

	@Test
	void requestAfterKeepAliveGetsItsOwnAnswer()
	{
		Events events = new Events();
		SshClient ssh = connect(events, Sshd.PASSWORD, "SSHAcceptAnyServerHostKey=true");
		SshChannel channel = ssh.createChannel("session");
		// Opened by hand, so requests can be sent on this channel without running a command.
		ssh.sendChannelOpen(channel, null);
		// the server answers the keep-alive first (REQUEST_FAILURE), then the channel request
		ssh.sendKeepAlive(true);
		// Needs the channel request's own failure, not the keep-alive reply that arrives first.
		BaseException error = assertThrows(BaseException.class, () -> ssh.startService(channel.getId(), "subsystem", "nosuch"));
		assertEquals(1033, error.getCode());
		ssh.sendKeepAlive(true);
		// A second keep-alive whose reply is never read must not block a later command.
		assertEquals("alive\n", run(ssh, events, "echo alive"));
		ssh.disconnect();
	}

	@Test
	void commandRunsOnPty()
	{
		Events events = new Events();
		SshClient ssh = connect(events, Sshd.PASSWORD, "SSHAcceptAnyServerHostKey=true");
		SshChannel channel = ssh.createChannel("session");
		ssh.sendChannelOpen(channel, null);
		// The terminal is 100 columns by 30 rows, and stty size prints rows first, so the output
		// starts "30 100".
		ssh.openTerminal(channel.getId(), "vt100", 100, 30, false, "");
		ssh.startService(channel.getId(), "exec", "stty size; tty");
		while (!events.closed.contains(channel.getId())) {
			ssh.pollIncoming();
		}
		// Output from the pty ends lines with \r\n.
		assertTrue(events.output.toString().matches("30 100\r\n/dev/pts/\\d+\r\n"), events.output.toString());
		ssh.disconnect();
	}

	@Test
	void localPortForwardCarriesData() throws Exception
	{
		try (ServerSocket echo = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			Thread server = new Thread(() -> {
				try (Socket client = echo.accept()) {
					InputStream in = client.getInputStream();
					OutputStream out = client.getOutputStream();
					byte[] buffer = new byte[100];
					// A single read of at most 100 bytes gets "ping". The reply is "echo:"
					// followed by it, and closing the socket ends the stream.
					int count = in.read(buffer);
					out.write(("echo:" + new String(buffer, 0, count)).getBytes());
				} catch (Exception e) {
				}
			});
			server.start();
			Events events = new Events();
			SshClient ssh = connect(events, Sshd.PASSWORD, "SSHAcceptAnyServerHostKey=true");
			// Opens a forwarding channel to the echo port. The last two arguments give the
			// originator address and port.
			String channel = ssh.executeRequest("127.0.0.1", echo.getLocalPort(), "127.0.0.1", 5555);
			ssh.sendChannelData(channel, "ping".getBytes());
			// The echo server closes its socket after replying, which reaches the client as EOF on
			// the channel.
			while (!events.eof.contains(channel)) {
				ssh.pollIncoming();
			}
			assertEquals("echo:ping", events.output.toString());
			ssh.disconnect();
		}
	}
}
