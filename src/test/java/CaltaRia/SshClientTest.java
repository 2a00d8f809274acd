package CaltaRia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
	static Sshd sshd;

	@BeforeAll
	static void startServer() throws Exception
	{
		sshd = Sshd.start();
	}

	@AfterAll
	static void stopServer()
	{
		if (sshd != null) {
			sshd.stop();
		}
	}

	/** Collects what the server sends on channels. */
	static class Events implements ContentHandler
	{
		StringBuilder output = new StringBuilder();
		int exitStatus = -1;
		Set<String> closed = new HashSet<>();
		String fingerprint;

		public void channelData(String channelId, byte[] data) { output.append(new String(data)); }
		public void channelRequest(String channelId, String request, byte[] data, boolean[] accept)
		{
			if (request.equals("exit-status")) {
				exitStatus = Integer.parseInt(new String(SshFieldCodec.decodeField(data, "status")));
			}
		}
		public void channelClosed(String channelId) { closed.add(channelId); }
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
		public void channelEof(String channelId) {}
		public void customAuth(String[] arguments) {}
		public void debug(String message) {}
		public void log(int level, String origin, String message) {}
		public void prompt(String name, String instructions, String prompt, String[] answer, boolean echo) {}
	}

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
		String channel = ssh.execute(command);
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
		assertEquals("hello sshtest\n", run(ssh, events, "echo hello $(whoami); exit 3"));
		assertEquals(3, events.exitStatus);
		ssh.disconnect();
		assertTrue(!ssh.isConnected());
	}

	@Test
	void wrongPasswordIsRejected()
	{
		BaseException error = assertThrows(BaseException.class, () -> connect(new Events(), "wrong", "SSHAcceptAnyServerHostKey=true"));
		assertEquals(1032, error.getCode());
	}
}
