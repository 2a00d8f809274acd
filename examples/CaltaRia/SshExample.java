/*
 * Runs one command over SSH and prints its output and exit status. The anonymous SshClient
 * subclass prints channel data as it arrives and decodes the "exit-status" request. The main
 * thread polls until the channel closes or the connection drops, then disconnects.
 */
package CaltaRia;

/**
 * S4: logs in to an SSH server with a password, runs one command, prints its output and exit
 * status. Arguments: host port user password command [host key fingerprint, e.g. SHA256:...].
 */
public class SshExample
{
	public static void main(String[] args)
	{
		// A one-element array, so the anonymous subclass can set it.
		final boolean[] closed = {false};
		SshClient ssh = new SshClient(null, null) {
			@Override
			protected void onChannelData(SshChannel channel, ByteInput data) {
				System.out.print(new String(data.readByteString()));
			}

			@Override
			protected void onChannelRequest(SshChannel channel, String type, ByteInput request, boolean[] accept) {
				if (type.equals("exit-status")) {
					// Reads the "status" field out of the raw request bytes.
					System.out.println("exit status: " + SshFieldCodec.decodeFieldString(request.toByteArray(), "status"));
				}
			}

			@Override
			protected void onChannelClosed(SshChannel channel) {
				closed[0] = true;
			}
		};
		ssh.setUserName(args[2]);
		ssh.setPassword(args[3]);
		if (args.length > 5)
			ssh.config("SSHAcceptServerHostKeyFingerPrint=" + args[5]);
		ssh.setConnected(args[0], Integer.parseInt(args[1]));
		ssh.execute(args[4]);
		// Stopping on either condition keeps the loop from spinning if the connection drops before
		// any close arrives.
		while (!closed[0] && ssh.isConnected()) {
			ssh.pollIncoming();
		}
		ssh.disconnect();
	}
}
