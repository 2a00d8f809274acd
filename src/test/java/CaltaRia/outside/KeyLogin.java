package CaltaRia.outside;

import CaltaRia.HostKey;
import CaltaRia.SshClient;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * S4's key login with the server's host key expected, as a caller outside package CaltaRia writes
 * it: this compiles only while the types it takes are public. SshClientTest runs it.
 */
public class KeyLogin
{
	public static boolean logIn(int port, String user, Path key, Path serverKey) throws Exception
	{
		SshClient ssh = new SshClient(null, null);
		ssh.setUserName(user);
		ssh.setHostKey(new HostKey(1, Files.readAllBytes(key), "", ""));
		ssh.setExpectedHostKey(new HostKey(1, Files.readAllBytes(serverKey), "", ""));
		ssh.setConnected("127.0.0.1", port);
		boolean authenticated = ssh.isAuthenticated();
		ssh.disconnect();
		return authenticated;
	}
}
