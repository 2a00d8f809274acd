package CaltaRia;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Debian's OpenSSH server for the tests: a test user with a password, RSA and EC user keys
 * (PKCS#8, as HostKey reads them), host keys, and sshd on a free port of 127.0.0.1 with its own
 * sshd_config in a temporary folder. Creating the user needs root; without sshd or the user the
 * tests are skipped.
 */
final class Sshd
{
	static final String USER = "sshtest";
	static final String PASSWORD = "Secret-123";

	final Path dir;
	final int port;
	private Process process;

	private Sshd(Path dir, int port)
	{
		this.dir = dir;
		this.port = port;
	}

	static int run(String... command) throws Exception
	{
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	}

	static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static Sshd start(String... extraConfig) throws Exception
	{
		assumeTrue(new File("/usr/sbin/sshd").canExecute(), "openssh-server is not installed");
		boolean root = "root".equals(System.getProperty("user.name"));
		if (run("id", USER) != 0) {
			assumeTrue(root, "the test user is missing and only root can create it");
			run("useradd", "-m", "-s", "/bin/sh", USER);
		}
		if (root) {
			run("sh", "-c", "echo '" + USER + ":" + PASSWORD + "' | chpasswd");
			new File("/run/sshd").mkdirs();
		}
		Path dir = Files.createTempDirectory("sshd");
		Sshd sshd = new Sshd(dir, freePort());
		for (String key : new String[] {"host_ecdsa:ecdsa", "host_rsa:rsa", "id_rsa:rsa", "id_ecdsa:ecdsa"}) {
			String[] parts = key.split(":");
			run("ssh-keygen", "-q", "-t", parts[1], "-m", "PKCS8", "-N", "", "-f", dir.resolve(parts[0]).toString());
		}
		Files.write(dir.resolve("authorized_keys"), (sshd.read("id_rsa.pub") + sshd.read("id_ecdsa.pub")).getBytes());
		String config = "Port " + sshd.port + "\nListenAddress 127.0.0.1\nHostKey " + dir.resolve("host_ecdsa") + "\nHostKey "
				+ dir.resolve("host_rsa") + "\nPidFile " + dir.resolve("sshd.pid") + "\nAuthorizedKeysFile " + dir.resolve("authorized_keys")
				+ "\nStrictModes no\nUsePAM no\nPasswordAuthentication yes\nKbdInteractiveAuthentication no\nPermitRootLogin no\n"
				+ "PubkeyAcceptedAlgorithms +ssh-rsa\nHostKeyAlgorithms +ssh-rsa\nAllowTcpForwarding yes\n"
				+ "KexAlgorithms +diffie-hellman-group14-sha1,diffie-hellman-group-exchange-sha1,diffie-hellman-group1-sha1\n"
				+ "Ciphers +aes128-cbc,aes192-cbc,aes256-cbc\n" + String.join("\n", extraConfig) + "\n";
		Files.write(dir.resolve("sshd_config"), config.getBytes());
		dir.toFile().setReadable(true, false);
		dir.toFile().setExecutable(true, false);
		dir.resolve("authorized_keys").toFile().setReadable(true, false);
		sshd.process = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", dir.resolve("sshd_config").toString())
				.redirectErrorStream(true).redirectOutput(dir.resolve("sshd.log").toFile()).start();
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", sshd.port)) {
				return sshd;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("sshd did not start: " + sshd.read("sshd.log"));
	}

	String read(String name) throws Exception
	{
		return new String(Files.readAllBytes(dir.resolve(name)));
	}

	void stop()
	{
		if (process != null) {
			process.destroy();
		}
	}
}
