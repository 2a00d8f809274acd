/*
 * Logs in to an SSH server on the loopback address with a private key file, checks the server's
 * host key and runs one command. It then reads incoming messages until the server reports the
 * command's exit status or the connection closes. The status is -1 if the connection ends without
 * one.
 */
package CaltaRia.outside;

import CaltaRia.ByteInput;
import CaltaRia.HostKey;
import CaltaRia.SshChannel;
import CaltaRia.SshClient;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * S4's key login with the server's host key expected, and a command's exit status, as a caller
 * outside package CaltaRia writes them: this compiles only while the types it takes are public.
 * SshClientTest runs it.
 */
public class KeyLogin
{
	public static int exitStatus(int port, String user, Path key, Path serverKey, String command) throws Exception
	{
		// A one-element array so the anonymous subclass can store the status; -1 marks "not
		// received yet".
		final int[] status = {-1};
		SshClient ssh = new SshClient(null, null) {
			@Override
			protected void onChannelRequest(SshChannel channel, String type, ByteInput request, boolean[] accept) {
				if (type.equals("exit-status")) {
					// The exit-status request carries the status as its int.
					status[0] = request.readInt();
				}
			}
		};
		ssh.setUserName(user);
		// The same HostKey form is used for the client's private key and for the server key
		// expected at connection time.
		ssh.setHostKey(new HostKey(1, Files.readAllBytes(key), "", ""));
		ssh.setExpectedHostKey(new HostKey(1, Files.readAllBytes(serverKey), "", ""));
		ssh.setConnected("127.0.0.1", port);
		ssh.execute(command);
		// Handles incoming messages one poll at a time until the callback has stored a status or
		// the connection drops.
		while (status[0] < 0 && ssh.isConnected()) {
			ssh.pollIncoming();
		}
		ssh.disconnect();
		return status[0];
	}
}
