package CaltaRia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * SFTP client jobs (D4) against Debian's sftp-server behind a local OpenSSH server.
 */
class SftpClientTest
{
	static final String SFTP_SERVER = "/usr/lib/openssh/sftp-server";
	static Sshd sshd;
	Path remote;
	Path local;
	SftpClient sftp;
	Events events = new Events();

	@BeforeAll
	static void startServer() throws Exception
	{
		sshd = Sshd.start("Subsystem sftp " + SFTP_SERVER);
	}

	@AfterAll
	static void stopServer()
	{
		if (sshd != null) {
			sshd.stop();
		}
	}

	/** Records what the client reports. */
	static class Events implements TransferCallbacks
	{
		List<String> listed = new ArrayList<>();
		List<String> errors = new ArrayList<>();
		List<String> ended = new ArrayList<>();
		long transferred;

		public void fireWarning(int code, String message) {}
		public void fireError(int code, String message) { errors.add(code + " " + message); }
		public void fireServerMessage(String address, int port, String message) {}
		public void fireDirList(String longName, String fileName, boolean isDirectory, boolean isSymlink, long size, String time)
		{
			listed.add(fileName + (isDirectory ? "/" : ":" + size));
		}
		public void fireStartTransfer(int direction, String localFile, String remoteFile) {}
		public void fireEndTransfer(int direction, String localFile, String remoteFile) { ended.add(remoteFile); }
		public void fireFileError(int code, String message, String localFile, String remoteFile) { errors.add(code + " " + message); }
		public void fireTransfer(int direction, String localFile, String remoteFile, long bytes, int percent, byte[] data, boolean[] cancel)
		{
			transferred = bytes;
		}
	}

	@BeforeEach
	void connect() throws Exception
	{
		remote = Files.createTempDirectory("sftp-remote");
		Files.setPosixFilePermissions(remote, PosixFilePermissions.fromString("rwxrwxrwx"));
		local = Files.createTempDirectory("sftp-local");
		sftp = new SftpClient(events, null);
		sftp.setUserName(Sshd.USER);
		sftp.setPassword(Sshd.PASSWORD);
		sftp.config("SSHAcceptAnyServerHostKey=true");
		sftp.setConnected("127.0.0.1", sshd.port);
		// sets the remote directory
		sftp.logDebug(remote.toString());
	}

	@AfterEach
	void disconnect()
	{
		if (sftp != null && sftp.isConnected()) {
			sftp.disconnect();
		}
	}

	Path remoteFile(String name, String text) throws Exception
	{
		Path file = remote.resolve(name);
		Files.write(file, text.getBytes());
		Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-rw-rw-"));
		return file;
	}

	@Test
	void listsWithMaskAndExclude() throws Exception
	{
		remoteFile("a.txt", "alpha");
		remoteFile("b.txt", "bravo!");
		remoteFile("c.log", "charlie");
		Files.createDirectory(remote.resolve("sub"));
		assertEquals(remote + "/", sftp.getRemoteDirectory());
		sftp.listDirectory();
		assertEquals(6, sftp.getListEntries().size(), events.listed.toString());
		assertTrue(events.listed.contains("sub/") && events.listed.contains("b.txt:6"), events.listed.toString());
		events.listed.clear();
		sftp.isAeadCipher("*.TXT"); // the remote file, here a mask
		sftp.config("ExcludeFileMask=b*");
		sftp.listDirectory();
		assertEquals(List.of("a.txt:5"), events.listed);
		assertEquals(1106, assertThrows(BaseException.class, () -> sftp.logDebug("missing")).getCode());
	}
}
