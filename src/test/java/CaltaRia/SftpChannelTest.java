package CaltaRia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
 * SftpChannel's own request engine (D5) on a channel of an SftpClient session, against Debian's
 * sftp-server behind a local OpenSSH server.
 */
class SftpChannelTest
{
	static Sshd sshd;
	Path remote;
	Path local;
	SftpClient sftp;
	SftpChannel channel;
	List<String> listed = new ArrayList<>();

	@BeforeAll
	static void startServer() throws Exception
	{
		sshd = Sshd.start("Subsystem sftp " + SftpClientTest.SFTP_SERVER);
	}

	@AfterAll
	static void stopServer()
	{
		if (sshd != null) {
			sshd.stop();
		}
	}

	@BeforeEach
	void connect() throws Exception
	{
		remote = Files.createTempDirectory("channel-remote");
		Files.setPosixFilePermissions(remote, PosixFilePermissions.fromString("rwxrwxrwx"));
		local = Files.createTempDirectory("channel-local");
		sftp = new SftpClient(null, null) {
			@Override
			public void onEntryEvent(String tag, DirectoryEntry entry)
			{
				listed.add(entry.getFileName() + (entry.isDirectory() ? "/" : ":" + entry.getSize()));
			}
		};
		sftp.setUserName(Sshd.USER);
		sftp.setPassword(Sshd.PASSWORD);
		sftp.config("SSHAcceptAnyServerHostKey=true");
		sftp.setConnected("127.0.0.1", sshd.port);
		// a second channel on the session, made and attached as SftpClient makes its own
		channel = new SftpChannel(sftp, "session", "5");
		channel.setLocalParams(5, sftp.getMaxWindowSize(), sftp.getMaxPacketSize());
		CollectionUtil.put(sftp.channels, "5", channel);
		channel.setBufferSize(0);
		channel.attach(sftp);
		channel.changeRemoteDirectory(remote.toString());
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
	void listsAndFindsEntries() throws Exception
	{
		remoteFile("a.txt", "alpha");
		remoteFile("b.txt", "bravo!");
		assertEquals(remote + "/", channel.getRemotePath());
		channel.listDirectory(false);
		assertTrue(listed.contains("a.txt:5") && listed.contains("b.txt:6"), listed.toString());
		channel.setRemoteFileName("b.txt");
		assertTrue(channel.fileExists(false));
		assertEquals(6, channel.getFileAttributes(false).crc);
		channel.setRemoteFileName("none.txt");
		assertFalse(channel.fileExists(false));
		assertEquals(1103, assertThrows(BaseException.class, () -> channel.getFileAttributes(false)).getCode());
		// sftp-server answers READDIR with at most 100 names at a time
		Path many = Files.createDirectory(remote.resolve("many"));
		for (int i = 0; i < 150; i++) {
			Files.createFile(many.resolve("f" + i));
		}
		listed.clear();
		channel.setRemoteFileName("f*");
		channel.setRemotePath(many + "/");
		channel.listDirectory(false);
		assertEquals(150, listed.size());
		channel.setRemotePath(remote + "/gone/");
		assertEquals(1103, assertThrows(BaseException.class, () -> channel.listDirectory(false)).getCode());
	}

	/** Runs a download (3), upload (4) or append (5) of one file. */
	void transfer(int type, String localName, String remoteName)
	{
		channel.setRemoteFileName(remoteName);
		SftpRequest request = channel.createRequest(type);
		request.localFile = local.resolve(localName).toString();
		channel.executeRequest(request);
	}

	@Test
	void downloadsUploadsAndAppends() throws Exception
	{
		remoteFile("a.txt", "alpha");
		remoteFile("b.bin", "bravo".repeat(20000));
		transfer(3, "a.txt", "a.txt");
		transfer(3, "b.bin", "b.bin");
		assertEquals("alpha", Files.readString(local.resolve("a.txt")));
		assertEquals("bravo".repeat(20000), Files.readString(local.resolve("b.bin")));
		assertEquals(1103, assertThrows(BaseException.class, () -> transfer(3, "c.txt", "none.txt")).getCode());
		assertFalse(Files.exists(local.resolve("c.txt")));

		Files.writeString(local.resolve("up1.txt"), "one");
		Files.writeString(local.resolve("up2.txt"), "two".repeat(30000));
		transfer(4, "up1.txt", "up1.txt");
		transfer(4, "up2.txt", "up2.txt");
		assertEquals("one", Files.readString(remote.resolve("up1.txt")));
		assertEquals("two".repeat(30000), Files.readString(remote.resolve("up2.txt")));
		transfer(5, "up1.txt", "up2.txt");
		transfer(5, "up2.txt", "up1.txt");
		assertEquals("two".repeat(30000) + "one", Files.readString(remote.resolve("up2.txt")));
		assertEquals("one" + "two".repeat(30000), Files.readString(remote.resolve("up1.txt")));
		// without Overwrite an existing remote file is not replaced
		assertEquals(1103, assertThrows(BaseException.class, () -> transfer(4, "up1.txt", "up2.txt")).getCode());
		assertEquals(305, assertThrows(BaseException.class, () -> transfer(4, "none.txt", "up3.txt")).getCode());
	}

	/** Reads (17) or writes (18) length bytes at offset through a handle that stays open. */
	SftpRequest access(int type, String remoteName, long offset, byte[] buffer)
	{
		SftpRequest request = channel.createRequest(type);
		request.remoteFile = remoteName;
		request.offset = offset;
		request.baseOffset = offset;
		request.length = buffer.length;
		request.buffer = buffer;
		channel.executeRequest(request);
		return request;
	}

	@Test
	void readsAndWritesThroughOpenHandles() throws Exception
	{
		remoteFile("a.txt", "alpha bravo charlie");
		byte[] part = new byte[5];
		access(17, "a.txt", 6, part);
		assertEquals("bravo", new String(part));
		channel.invalidateCacheEntry(remote + "/", "a.txt");
		access(18, "w.txt", 0, "0123456789".repeat(5000).getBytes());
		access(18, "w.txt", 3, "abc".getBytes());
		channel.invalidateCache(remote + "/w.txt");
		assertEquals("012abc6789" + "0123456789".repeat(4999), Files.readString(remote.resolve("w.txt")));
		assertEquals(1103, assertThrows(BaseException.class, () -> channel.closeHandleBytes("7".getBytes())).getCode());
		assertEquals(1103, assertThrows(BaseException.class, () -> access(17, "none.txt", 0, part)).getCode());

		channel.openDirectory(remote.toString());
		channel.closeHandle();
		assertEquals(1103, assertThrows(BaseException.class, () -> channel.openDirectory(remote + "/none")).getCode());
	}

	@Test
	void managesFilesAndDirectories() throws Exception
	{
		remoteFile("a.txt", "alpha");
		Files.createDirectory(remote.resolve("x"), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwxrwxrwx")));
		Files.setPosixFilePermissions(remote.resolve("x"), PosixFilePermissions.fromString("rwxrwxrwx"));
		channel.makeDirectory("x/y/z", false);
		channel.makeDirectory("w", false);
		assertTrue(Files.isDirectory(remote.resolve("x/y/z")) && Files.isDirectory(remote.resolve("w")));
		channel.removeDirectory("x/y/z", false);
		channel.removeDirectory("w", false);
		assertFalse(Files.exists(remote.resolve("x/y/z")) || Files.exists(remote.resolve("w")));
		assertEquals(1103, assertThrows(BaseException.class, () -> channel.removeDirectory("w", false)).getCode());

		channel.setRemoteFileName("new1.txt");
		channel.createFile(false);
		channel.setRemoteFileName("new2.txt");
		channel.createFile(false);
		assertTrue(Files.exists(remote.resolve("new1.txt")) && Files.exists(remote.resolve("new2.txt")));
		channel.renameFile("renamed.txt", false);
		channel.setRemoteFileName("a.txt");
		channel.renameFile("x/a.txt", false);
		assertTrue(Files.exists(remote.resolve("renamed.txt")) && Files.exists(remote.resolve("x/a.txt")));
		assertEquals(1103, assertThrows(BaseException.class, () -> channel.renameFile("b.txt", false)).getCode());
		channel.setRemoteFileName("renamed.txt");
		channel.deleteFile(false);
		channel.setRemoteFileName("new1.txt");
		channel.deleteFile(false);
		assertFalse(Files.exists(remote.resolve("renamed.txt")) || Files.exists(remote.resolve("new1.txt")));
		assertEquals(1103, assertThrows(BaseException.class, () -> channel.deleteFile(false)).getCode());

		Files.writeString(local.resolve("c.txt"), "charlie");
		transfer(4, "c.txt", "c.txt");
		ArchiveEntry attributes = new ArchiveEntry();
		attributes.setFlags(4);
		attributes.setMode(0600);
		channel.setRemoteFileName("c.txt");
		channel.setFileAttributes(attributes, false);
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(remote.resolve("c.txt"))));
		assertEquals("charlie", Files.readString(remote.resolve("c.txt")));
		channel.setRemoteFileName("none.txt");
		assertEquals(1103, assertThrows(BaseException.class, () -> channel.setFileAttributes(attributes, false)).getCode());

		Files.createSymbolicLink(remote.resolve("link1"), remote.resolve("c.txt"));
		Files.createSymbolicLink(remote.resolve("link2"), remote.resolve("x"));
		assertEquals(remote + "/c.txt", channel.readLink(remote + "/link1", false));
		assertEquals(remote + "/x", channel.readLink(remote + "/link2", false));
		assertEquals(1103, assertThrows(BaseException.class, () -> channel.readLink(remote + "/none", false)).getCode());

		channel.queryDiskSpace(false);
		assertTrue(channel.getTotalBytes() > 0 && channel.getAvailableBytes() > 0);
		assertTrue(channel.getAvailableBytes() <= channel.getTotalBytes());
		channel.changeRemoteDirectory("x");
		assertEquals(remote + "/x/", channel.getRemotePath());
		assertEquals(1106, assertThrows(BaseException.class, () -> channel.changeRemoteDirectory("none")).getCode());
	}
}
