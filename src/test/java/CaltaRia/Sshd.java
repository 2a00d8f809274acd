/*
 * Starts a local OpenSSH server for tests and hands back the temporary folder and port it listens
 * on. `start` first skips the test through a JUnit assumption when sshd or the test user is
 * missing. As root it creates the user and resets its password. It then generates client and host
 * keys with ssh-keygen, writes authorized_keys and sshd_config into a fresh temporary folder,
 * optionally sets up a Kerberos KDC, launches sshd and polls the port until it accepts a
 * connection. `startKdc` must run before sshd is launched, because it adds environment variables
 * to the same ProcessBuilder. `stop` ends whichever of the two processes were started.
 */
package CaltaRia;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Debian's OpenSSH server for the tests: a test user with a password, RSA, EC and Ed25519 user
 * keys (PKCS#8, PKCS#1/SEC1 "PEM", and ssh-keygen's default openssh-key-v1), host keys, and sshd on a free port of 127.0.0.1 with its own
 * sshd_config in a temporary folder. Creating the user needs root; without sshd or the user the
 * tests are skipped.
 */
final class Sshd
{
	/**
	 * Fixed login for the server; when running as root the password is set on every start, and the
	 * Kerberos principal of the user gets the same password.
	 */
	static final String USER = "sshtest";
	static final String PASSWORD = "Secret-123";

	final Path dir;
	final int port;
	/**
	 * Set only once sshd has been launched, so `stop` checks it for null.
	 */
	private Process process;

	private Sshd(Path dir, int port)
	{
		this.dir = dir;
		this.port = port;
	}

	/**
	 * Merges stderr into stdout and discards both, then blocks until the command ends and returns
	 * its exit status; most callers ignore the status, but `start` uses the one from `id` to
	 * detect the user.
	 */
	static int run(String... command) throws Exception
	{
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	}

	/**
	 * Binds port 0 so the system picks an unused port, then closes the socket and returns the
	 * number for sshd or the KDC to bind.
	 */
	static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Same as `start(false, extraConfig)`: no Kerberos.
	 */
	static Sshd start(String... extraConfig) throws Exception
	{
		return start(false, extraConfig);
	}

	/**
	 * With kerberos, an MIT KDC for realm SSH.TEST runs too, on its own free port, with the test
	 * user (same password) and host/127.0.0.1 and host/localhost in sshd's keytab; krb5.conf in
	 * the folder names it, and this JVM's Kerberos reads that file.
	 */
	static Sshd start(boolean kerberos, String... extraConfig) throws Exception
	{
		// A failed assumption skips the calling test instead of failing it.
		assumeTrue(new File("/usr/sbin/sshd").canExecute(), "openssh-server is not installed");
		boolean root = "root".equals(System.getProperty("user.name"));
		// `id` exits non-zero for an unknown user; only root may run useradd, so other users skip
		// the test here.
		if (run("id", USER) != 0) {
			assumeTrue(root, "the test user is missing and only root can create it");
			run("useradd", "-m", "-s", "/bin/sh", USER);
		}
		// Resetting the password every time means a user left over from an earlier run still has
		// the known PASSWORD.
		if (root) {
			run("sh", "-c", "echo '" + USER + ":" + PASSWORD + "' | chpasswd");
			new File("/run/sshd").mkdirs();
		}
		Path dir = Files.createTempDirectory("sshd");
		Sshd sshd = new Sshd(dir, freePort());
		String authorized = "";
		// Each entry is file:type:format, passed to ssh-keygen as -f, -t and -m with an empty
		// passphrase; for example "id_rsa_pem:rsa:PEM" writes id_rsa_pem and id_rsa_pem.pub into
		// the folder.
		for (String key : new String[] {"host_ecdsa:ecdsa:PKCS8", "host_rsa:rsa:PKCS8", "id_rsa:rsa:PKCS8", "id_ecdsa:ecdsa:PKCS8",
				"id_rsa_pem:rsa:PEM", "id_ecdsa_pem:ecdsa:PEM",
				// RFC4716 leaves private keys in ssh-keygen's default format
				"host_ed25519:ed25519:RFC4716", "id_rsa_openssh:rsa:RFC4716", "id_ecdsa_openssh:ecdsa:RFC4716", "id_ed25519:ed25519:RFC4716"}) {
			String[] parts = key.split(":");
			run("ssh-keygen", "-q", "-t", parts[1], "-m", parts[2], "-N", "", "-f", dir.resolve(parts[0]).toString());
			// Only id_ keys are client keys, so only their .pub lines are appended to
			// authorized_keys; host_ keys are used only by sshd.
			authorized += parts[0].startsWith("id_") ? sshd.read(parts[0] + ".pub") : "";
		}
		Files.write(dir.resolve("authorized_keys"), authorized.getBytes());
		// sshd keeps the first value of a setting, so the extra lines come first
		String config = String.join("\n", extraConfig) + "\nPort " + sshd.port + "\nListenAddress 127.0.0.1\nHostKey " + dir.resolve("host_ecdsa") + "\nHostKey "
				+ dir.resolve("host_rsa") + "\nHostKey " + dir.resolve("host_ed25519") + "\nPidFile " + dir.resolve("sshd.pid") + "\nAuthorizedKeysFile " + dir.resolve("authorized_keys")
				+ "\nStrictModes no\nUsePAM no\nPasswordAuthentication yes\nKbdInteractiveAuthentication no\nPermitRootLogin no\n"
				+ "PubkeyAcceptedAlgorithms +ssh-rsa\nHostKeyAlgorithms +ssh-rsa\nAllowTcpForwarding yes\n"
				+ "KexAlgorithms +diffie-hellman-group14-sha1,diffie-hellman-group-exchange-sha1,diffie-hellman-group1-sha1\n"
				+ "Ciphers +aes128-cbc,aes192-cbc,aes256-cbc\n";
		// The config binds sshd to the loopback address on the chosen port and points HostKey,
		// PidFile and AuthorizedKeysFile into the folder. StrictModes no stops sshd from rejecting
		// the folder's permissions. UsePAM no and PasswordAuthentication yes check the password
		// directly. The + lines add ssh-rsa, SHA-1 key exchanges and CBC ciphers to the defaults,
		// so clients can negotiate them.
		Files.write(dir.resolve("sshd_config"), config.getBytes());
		// Opening the folder and authorized_keys to all users lets the test user's login read the
		// keys file, which lies in a folder created for this process's user.
		dir.toFile().setReadable(true, false);
		dir.toFile().setExecutable(true, false);
		dir.resolve("authorized_keys").toFile().setReadable(true, false);
		// -D keeps sshd in the foreground, so the Process object is sshd itself and `destroy`
		// stops it; -e sends its log to stderr, which goes to sshd.log.
		ProcessBuilder builder = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", dir.resolve("sshd_config").toString());
		// Must precede `start()` on the builder, because `startKdc` puts KRB5_CONFIG and
		// KRB5_KTNAME into this builder's environment.
		if (kerberos) {
			sshd.startKdc(builder);
		}
		sshd.process = builder.redirectErrorStream(true).redirectOutput(dir.resolve("sshd.log").toFile()).start();
		// Up to 100 connection attempts 100 ms apart, about ten seconds; the first accepted
		// connection is closed at once and the server returned.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", sshd.port)) {
				return sshd;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		// The log is included so a failing config shows sshd's own complaint.
		throw new IllegalStateException("sshd did not start: " + sshd.read("sshd.log"));
	}

	/**
	 * Stays null unless `start` was called with kerberos.
	 */
	private Process kdc;

	/**
	 * Writes krb5.conf and kdc.conf in the folder, with both UDP and TCP on one free port and the
	 * database and stash files in the folder. Each admin command runs with KRB5_CONFIG and
	 * KRB5_KDC_PROFILE prefixed, so the tools read these files and not the system's. The steps
	 * create the realm database, add the user and two host principals, and export the host keys to
	 * sshd.keytab.
	 */
	private void startKdc(ProcessBuilder sshdBuilder) throws Exception
	{
		assumeTrue(new File("/usr/sbin/krb5kdc").canExecute() && new File("/usr/sbin/kadmin.local").canExecute(), "krb5-kdc is not installed");
		int kdcPort = freePort();
		Files.write(dir.resolve("krb5.conf"), ("[libdefaults]\n default_realm = SSH.TEST\n dns_canonicalize_hostname = false\n"
				+ " rdns = false\n[realms]\n SSH.TEST = {\n  kdc = 127.0.0.1:" + kdcPort + "\n }\n").getBytes());
		Files.write(dir.resolve("kdc.conf"), ("[kdcdefaults]\n kdc_ports = " + kdcPort + "\n kdc_tcp_ports = " + kdcPort
				+ "\n[realms]\n SSH.TEST = {\n  database_name = " + dir.resolve("principal") + "\n  key_stash_file = "
				+ dir.resolve("stash") + "\n }\n").getBytes());
		// `-s` writes a stash file so the KDC later starts without asking for the master password;
		// System.nanoTime makes that password differ per run. Principals must exist before `ktadd`
		// can export them, so the order matters.
		String[] commands = {"kdb5_util create -s -r SSH.TEST -P master-" + System.nanoTime(), "kadmin.local -q 'addprinc -pw " + PASSWORD
				+ " " + USER + "'", "kadmin.local -q 'addprinc -randkey host/127.0.0.1'", "kadmin.local -q 'addprinc -randkey host/localhost'",
				"kadmin.local -q 'ktadd -k " + dir.resolve("sshd.keytab") + " host/127.0.0.1 host/localhost'"};
		String environment = "KRB5_CONFIG=" + dir.resolve("krb5.conf") + " KRB5_KDC_PROFILE=" + dir.resolve("kdc.conf") + " ";
		for (String command : commands) {
			run("sh", "-c", environment + command);
		}
		// `exec` replaces the shell with krb5kdc and `-n` keeps it in the foreground, so `destroy`
		// on this Process reaches the KDC itself.
		kdc = new ProcessBuilder("sh", "-c", "exec env " + environment + "/usr/sbin/krb5kdc -n").redirectErrorStream(true)
				.redirectOutput(dir.resolve("kdc.log").toFile()).start();
		sshdBuilder.environment().put("KRB5_CONFIG", dir.resolve("krb5.conf").toString());
		sshdBuilder.environment().put("KRB5_KTNAME", dir.resolve("sshd.keytab").toString());
		// A JVM-wide system property, so Kerberos in every later test of this JVM uses this realm
		// file, and it is not cleared by `stop`.
		System.setProperty("java.security.krb5.conf", dir.resolve("krb5.conf").toString());
	}

	/**
	 * Decodes the file with the platform's default charset.
	 */
	String read(String name) throws Exception
	{
		return new String(Files.readAllBytes(dir.resolve(name)));
	}

	/**
	 * Sends termination to sshd and the KDC without waiting for them to exit.
	 */
	void stop()
	{
		if (process != null) {
			process.destroy();
		}
		if (kdc != null) {
			kdc.destroy();
		}
	}
}
