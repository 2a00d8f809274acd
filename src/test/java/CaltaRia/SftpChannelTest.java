/*
 * Exercises SftpChannel in two roles. As a client, a second channel is attached to a live
 * SftpClient session against a local OpenSSH server that is started once for the whole class, and
 * the tests check listings, transfers, handle reads and writes and file management directly on
 * temporary directories. As a server, FolderServer answers SFTP requests from the local disk while
 * the tests stand in for the transport: they feed SSH messages straight into handlePacket and
 * slice each reply out of what sendPacket captured. Server-side tests must call openChannel first,
 * because it records the channel id and completes version negotiation.
 */
package CaltaRia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * SftpChannel's own request engine (D5) on a channel of an SftpClient session, against Debian's
 * sftp-server behind a local OpenSSH server; and its server-side dispatch on a channel that a
 * client opens on an SftpServerConnection.
 */
class SftpChannelTest
{
	/**
	 * Shared by all tests and started on the first connect, so one server process serves the whole
	 * class and is stopped once after the last test.
	 */
	static Sshd sshd;
	Path remote;
	Path local;
	SftpClient sftp;
	SftpChannel channel;
	/**
	 * Filled by the overridden onEntryEvent as "name:size" for files and "name/" for directories,
	 * so a test that lists twice clears it in between.
	 */
	List<String> listed = new ArrayList<>();

	@AfterAll
	static void stopServer()
	{
		if (sshd != null) {
			sshd.stop();
		}
	}

	/**
	 * Every client-side test calls this first, because it sets remote, local, sftp and channel,
	 * which the helpers below all use.
	 */
	void connect() throws Exception
	{
		if (sshd == null) {
			sshd = Sshd.start("Subsystem sftp " + SftpClientTest.SFTP_SERVER);
		}
		remote = Files.createTempDirectory("channel-remote");
		// Opened to all users so that whatever account the SSH server logs in as can create,
		// rename and delete entries here.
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
		// Later relative names resolve against this directory, and getRemotePath then reports it
		// with a trailing separator.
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
		// Writable by all for the same reason as the directory: the server's account may overwrite
		// or append to the file.
		Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-rw-rw-"));
		return file;
	}

	@Test
	void listsAndFindsEntries() throws Exception
	{
		connect();
		remoteFile("a.txt", "alpha");
		remoteFile("b.txt", "bravo!");
		assertEquals(remote + "/", channel.getRemotePath());
		channel.listDirectory(false);
		assertTrue(listed.contains("a.txt:5") && listed.contains("b.txt:6"), listed.toString());
		channel.setRemoteFileName("b.txt");
		assertTrue(channel.fileExists(false));
		// crc carries the file's byte count here: "bravo!" is six bytes.
		assertEquals(6, channel.getFileAttributes(false).crc);
		// following symlinks, a link's attributes are its target's
		Files.createSymbolicLink(remote.resolve("link.txt"), remote.resolve("b.txt"));
		channel.setRemoteFileName("link.txt");
		channel.setFollowSymlinks(true);
		assertEquals(6, channel.getFileAttributes(false).crc);
		channel.setRemoteFileName("none.txt");
		// fileExists answers false for a missing name, while getFileAttributes on the same name
		// throws 1103.
		assertFalse(channel.fileExists(false));
		assertEquals(1103, assertThrows(BaseException.class, () -> channel.getFileAttributes(false)).getCode());
		// sftp-server answers READDIR with at most 100 names at a time
		Path many = Files.createDirectory(remote.resolve("many"));
		for (int i = 0; i < 150; i++) {
			Files.createFile(many.resolve("f" + i));
		}
		listed.clear();
		channel.setRemoteFileName("f*");
		// With 150 names and at most 100 per READDIR answer, a full count of 150 shows that the
		// listing keeps reading after the first batch; the pattern "f*" matches every name.
		channel.setRemotePath(many + "/");
		channel.listDirectory(false);
		assertEquals(150, listed.size());
		// A missing directory fails the listing instead of giving an empty one.
		channel.setRemotePath(remote + "/gone/");
		assertEquals(1103, assertThrows(BaseException.class, () -> channel.listDirectory(false)).getCode());
	}

	/** Runs a download (3), upload (4) or append (5) of one file. */
	void transfer(int type, String localName, String remoteName)
	{
		// The remote name is taken from the channel's current file name, and the local name from
		// request.localFile.
		channel.setRemoteFileName(remoteName);
		SftpRequest request = channel.createRequest(type);
		request.localFile = local.resolve(localName).toString();
		// Failures surface as a BaseException thrown from here, which the tests catch and compare
		// by code.
		channel.executeRequest(request);
	}

	@Test
	void downloadsUploadsAndAppends() throws Exception
	{
		connect();
		remoteFile("a.txt", "alpha");
		// 100,000 bytes against five for a.txt, so both a tiny file and a large one go through the
		// same download path.
		remoteFile("b.bin", "bravo".repeat(20000));
		transfer(3, "a.txt", "a.txt");
		transfer(3, "b.bin", "b.bin");
		assertEquals("alpha", Files.readString(local.resolve("a.txt")));
		assertEquals("bravo".repeat(20000), Files.readString(local.resolve("b.bin")));
		assertEquals(1103, assertThrows(BaseException.class, () -> transfer(3, "c.txt", "none.txt")).getCode());
		// A failed download leaves no local file behind.
		assertFalse(Files.exists(local.resolve("c.txt")));

		Files.writeString(local.resolve("up1.txt"), "one");
		Files.writeString(local.resolve("up2.txt"), "two".repeat(30000));
		transfer(4, "up1.txt", "up1.txt");
		transfer(4, "up2.txt", "up2.txt");
		assertEquals("one", Files.readString(remote.resolve("up1.txt")));
		assertEquals("two".repeat(30000), Files.readString(remote.resolve("up2.txt")));
		// Append adds the whole local file to the end of the remote one: local up1.txt ("one")
		// goes after remote up2.txt's 90,000 bytes, then local up2.txt, still 90,000 bytes of
		// "two", goes after remote up1.txt's "one".
		transfer(5, "up1.txt", "up2.txt");
		transfer(5, "up2.txt", "up1.txt");
		assertEquals("two".repeat(30000) + "one", Files.readString(remote.resolve("up2.txt")));
		assertEquals("one" + "two".repeat(30000), Files.readString(remote.resolve("up1.txt")));
		// without Overwrite an existing remote file is not replaced
		assertEquals(1103, assertThrows(BaseException.class, () -> transfer(4, "up1.txt", "up2.txt")).getCode());
		// A missing local source fails with its own code, 305, not the 1103 seen for remote
		// failures.
		assertEquals(305, assertThrows(BaseException.class, () -> transfer(4, "none.txt", "up3.txt")).getCode());
		// the remote file takes the local file's time
		Files.setLastModifiedTime(local.resolve("a.txt"), FileTime.fromMillis(1500000000000L));
		channel.setPreserveTimestamps(true);
		// With setPreserveTimestamps on, the remote file's modification and access times both take
		// the local modification time.
		transfer(4, "a.txt", "a2.txt");
		BasicFileAttributes times = Files.readAttributes(remote.resolve("a2.txt"), BasicFileAttributes.class);
		assertEquals(1500000000000L, times.lastModifiedTime().toMillis());
		assertEquals(1500000000000L, times.lastAccessTime().toMillis());
		// Downloading carries the time back to the local copy; the same download again, onto an
		// a3.txt that now exists, fails with 1108.
		transfer(3, "a3.txt", "a2.txt");
		assertEquals(1500000000000L, Files.getLastModifiedTime(local.resolve("a3.txt")).toMillis());
		assertEquals(1108, assertThrows(BaseException.class, () -> transfer(3, "a3.txt", "a2.txt")).getCode());
	}

	/** Reads (17) or writes (18) length bytes at offset through a handle that stays open. */
	SftpRequest access(int type, String remoteName, long offset, byte[] buffer)
	{
		SftpRequest request = channel.createRequest(type);
		request.remoteFile = remoteName;
		request.offset = offset;
		// offset and baseOffset both start at the requested position, and length equals the buffer
		// size, so a read fills the whole buffer and a write sends all of it.
		request.baseOffset = offset;
		request.length = buffer.length;
		request.buffer = buffer;
		channel.executeRequest(request);
		return request;
	}

	@Test
	void readsAndWritesThroughOpenHandles() throws Exception
	{
		connect();
		remoteFile("a.txt", "alpha bravo charlie");
		byte[] part = new byte[5];
		// From offset 6, five bytes of "alpha bravo charlie" are "bravo".
		access(17, "a.txt", 6, part);
		assertEquals("bravo", new String(part));
		// access leaves its handle open, so the cache entry for the path is dropped before the
		// same file is opened again and before it is checked on disk.
		channel.invalidateCacheEntry(remote + "/", "a.txt");
		// an existing file is written into, not replaced
		access(18, "a.txt", 0, "ALPHA".getBytes());
		channel.invalidateCacheEntry(remote + "/", "a.txt");
		assertEquals("ALPHA bravo charlie", Files.readString(remote.resolve("a.txt")));
		// 50,000 bytes go in at offset 0, then "abc" at offset 3 replaces only bytes 3 to 5,
		// giving "012abc6789" and 4,999 more repeats; the file is not cut short.
		access(18, "w.txt", 0, "0123456789".repeat(5000).getBytes());
		access(18, "w.txt", 3, "abc".getBytes());
		channel.invalidateCache(remote + "/w.txt");
		assertEquals("012abc6789" + "0123456789".repeat(4999), Files.readString(remote.resolve("w.txt")));
		// A handle the server never issued is refused with 1103.
		assertEquals(1103, assertThrows(BaseException.class, () -> channel.closeHandleBytes("7".getBytes())).getCode());
		assertEquals(1103, assertThrows(BaseException.class, () -> access(17, "none.txt", 0, part)).getCode());

		// closeHandle takes no argument, so it closes the handle the channel holds from
		// openDirectory.
		channel.openDirectory(remote.toString());
		channel.closeHandle();
		assertEquals(1103, assertThrows(BaseException.class, () -> channel.openDirectory(remote + "/none")).getCode());
	}

	@Test
	void managesFilesAndDirectories() throws Exception
	{
		connect();
		remoteFile("a.txt", "alpha");
		Files.createDirectory(remote.resolve("x"), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwxrwxrwx")));
		Files.setPosixFilePermissions(remote.resolve("x"), PosixFilePermissions.fromString("rwxrwxrwx"));
		// Only x exists beforehand, so finding x/y/z afterwards shows makeDirectory also created
		// y.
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
		// renameFile acts on the current remote file name, new2.txt here, so new2.txt becomes
		// renamed.txt and new1.txt is untouched.
		channel.renameFile("renamed.txt", false);
		channel.setRemoteFileName("a.txt");
		channel.renameFile("x/a.txt", false);
		assertTrue(Files.exists(remote.resolve("renamed.txt")) && Files.exists(remote.resolve("x/a.txt")));
		// a.txt has already moved into x, so renaming the current name again fails.
		assertEquals(1103, assertThrows(BaseException.class, () -> channel.renameFile("b.txt", false)).getCode());
		channel.setRemoteFileName("renamed.txt");
		channel.deleteFile(false);
		channel.setRemoteFileName("new1.txt");
		channel.deleteFile(false);
		assertFalse(Files.exists(remote.resolve("renamed.txt")) || Files.exists(remote.resolve("new1.txt")));
		// The current name is still new1.txt, which has just been deleted.
		assertEquals(1103, assertThrows(BaseException.class, () -> channel.deleteFile(false)).getCode());

		Files.writeString(local.resolve("c.txt"), "charlie");
		transfer(4, "c.txt", "c.txt");
		ArchiveEntry attributes = new ArchiveEntry();
		// Flag 4 is the SFTP PERMISSIONS attribute flag, so only the mode is sent and size and
		// times are left alone; the content check after shows the file is not truncated.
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
		// readLink returns the target as it was stored, which is an absolute path here.
		assertEquals(remote + "/c.txt", channel.readLink(remote + "/link1", false));
		assertEquals(remote + "/x", channel.readLink(remote + "/link2", false));
		assertEquals(1103, assertThrows(BaseException.class, () -> channel.readLink(remote + "/none", false)).getCode());

		channel.queryDiskSpace(false);
		assertTrue(channel.getTotalBytes() > 0 && channel.getAvailableBytes() > 0);
		assertTrue(channel.getAvailableBytes() <= channel.getTotalBytes());
		// The relative name "x" resolves under the current remote path, giving remote + "/x/".
		channel.changeRemoteDirectory("x");
		assertEquals(remote + "/x/", channel.getRemotePath());
		assertEquals(1106, assertThrows(BaseException.class, () -> channel.changeRemoteDirectory("none")).getCode());
	}

	@Test
	void readsTypeThreeAsSymlinkOnly()
	{
		ArchiveEntry entry = new ArchiveEntry();
		entry.setExtraFlags(3);
		ByteInput wire = new ByteInput();
		entry.write(wire, 4);
		ArchiveEntry link = new ArchiveEntry(wire, 4);
		assertTrue(link.isSymlink());
		assertFalse(link.isDirectory());
	}

	@Test
	void speaksVersionSixToGesftpserver() throws Exception
	{
		connect();
		// gesftpserver answers versions 3 to 6, and may answer requests out of order
		channel = new SftpChannel(sftp, "session", "6");
		channel.setLocalParams(6, sftp.getMaxWindowSize(), sftp.getMaxPacketSize());
		CollectionUtil.put(sftp.channels, "6", channel);
		channel.setBufferSize(0);
		// The server program comes from setExecCommand here, rather than from the sshd Subsystem
		// line that channel "5" uses.
		channel.setExecCommand(SftpClientTest.GESFTPSERVER);
		// getProtocolVersion below checks that negotiation reached 6, which needs this raised
		// maximum.
		channel.setMaxProtocolVersion(6);
		channel.attach(sftp);
		channel.changeRemoteDirectory(remote.toString());
		assertEquals(6, channel.getProtocolVersion());
		// 3 MiB from a fixed seed, so the content is the same on every run and large enough to
		// need many write requests.
		byte[] big = new byte[3 << 20];
		new java.util.Random(1).nextBytes(big);
		Files.write(local.resolve("big.bin"), big);
		transfer(4, "big.bin", "big.bin");
		assertTrue(java.util.Arrays.equals(big, Files.readAllBytes(remote.resolve("big.bin"))));
		ArchiveEntry attributes = new ArchiveEntry();
		attributes.setFlags(4);
		attributes.setMode(0600);
		// The current remote file name is still big.bin from the upload.
		channel.setFileAttributes(attributes, false);
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(remote.resolve("big.bin"))));
		assertEquals(big.length, Files.size(remote.resolve("big.bin")));
		channel.renameFile("moved.bin", false);
		assertTrue(Files.exists(remote.resolve("moved.bin")));
	}

	/**
	 * Serves the local file system as a program that hosts SFTP would, and keeps the SFTP stream
	 * that the connection sends back on its channel.
	 */
	static class FolderServer extends SftpServerConnection
	{
		Hashtable<String, Object> handles = new Hashtable<>();
		ByteInput sent = new ByteInput();
		/**
		 * Stays -1 until sendPacket captures the channel open confirmation.
		 */
		int channelId = -1;

		FolderServer()
		{
			super(null, null);
			kexState = 4; // keys and login are the SSH server's part
			authenticated = true;
		}

		/**
		 * Skips the 4-byte packet length and 1-byte padding length of the SSH binary packet, then
		 * the message type and recipient channel. From CHANNEL_OPEN_CONFIRMATION (91) it keeps the
		 * sender channel, the id that later data must address. From CHANNEL_DATA (94) it appends
		 * the data, so sent holds the SFTP stream with each packet's 4-byte length. Other messages
		 * are dropped.
		 */
		@Override
		protected void sendPacket(ByteInput packet)
		{
			ByteInput message = new ByteInput(packet.getBuffer(), 5, packet.getLength() - 5);
			int type = message.readByte();
			message.readInt();
			if (type == 91) {
				channelId = message.readInt();
			} else if (type == 94) {
				sent.writeRaw(message.readByteString());
			}
		}

		/**
		 * Missing files map to SFTP status 2 (NO_SUCH_FILE) and every other exception to 4
		 * (FAILURE).
		 */
		static int fail(Exception e)
		{
			return e instanceof NoSuchFileException || e instanceof java.io.FileNotFoundException ? 2 : 4;
		}

		public void onOpen(String path, int desiredAccess, int openFlags, ArchiveEntry attributes, String[] handle, int[] status)
		{
			try {
				// This check comes first because RandomAccessFile in "rw" mode would create a
				// missing file; only the CREAT open flag (8) may do that. WRITE (2) picks "rw",
				// and TRUNC (16) empties the file.
				if ((openFlags & 8) == 0 && !Files.exists(Path.of(path))) {
					throw new NoSuchFileException(path);
				}
				RandomAccessFile file = new RandomAccessFile(path, (openFlags & 2) != 0 ? "rw" : "r");
				if ((openFlags & 16) != 0) {
					file.setLength(0);
				}
				// Handles are named from the count of open entries, so the first is "h0", and
				// after it is closed the next open is "h0" again.
				handle[0] = "h" + handles.size();
				handles.put(handle[0], file);
			} catch (IOException e) {
				status[0] = fail(e);
			}
		}

		/**
		 * read returns -1 at or past the end, which is reported as status 1 (EOF) with no bytes. A
		 * 14-byte "one.txt served" read at offset 100 gives EOF, while a read at offset 4 gives
		 * "txt served" as a short count.
		 */
		public int onRead(String handle, long offset, int size, byte[] data, int[] status)
		{
			try {
				RandomAccessFile file = (RandomAccessFile) handles.get(handle);
				file.seek(offset);
				int count = file.read(data, 0, size);
				status[0] = count < 0 ? 1 : 0;
				return Math.max(count, 0);
			} catch (Exception e) {
				status[0] = 4;
				return 0;
			}
		}

		/**
		 * A handle that is not in the table yields null, and the resulting exception is reported
		 * as status 4.
		 */
		public void onWrite(String handle, byte[] data, long offset, int[] status)
		{
			try {
				RandomAccessFile file = (RandomAccessFile) handles.get(handle);
				file.seek(offset);
				file.write(data);
			} catch (Exception e) {
				status[0] = 4;
			}
		}

		/**
		 * Directory handles hold their path as a String, so only file handles are closed. A name
		 * that is not in the table, such as "h9", gives 4.
		 */
		public void onClose(String handle, int[] status)
		{
			try {
				Object open = handles.remove(handle);
				if (open instanceof RandomAccessFile) {
					((RandomAccessFile) open).close();
				}
				status[0] = open == null ? 4 : 0;
			} catch (IOException e) {
				status[0] = 4;
			}
		}

		/**
		 * Flags 5 are SIZE and PERMISSIONS. The mode joins the POSIX type bits 040000 (directory)
		 * or 0100000 (regular file) with a fixed 0644. A missing path makes Files.size throw
		 * NoSuchFileException, which fail maps to 2.
		 */
		public void onStat(String path, boolean isHandle, int flags, ArchiveEntry attributes, int[] status)
		{
			try {
				Path file = Path.of(path);
				attributes.setFlags(5);
				attributes.crc = Files.size(file);
				attributes.mode = (Files.isDirectory(file) ? 040000 : 0100000) + 0644;
			} catch (IOException e) {
				status[0] = fail(e);
			}
		}

		public void onSetStat(String path, boolean isHandle, ArchiveEntry attributes, int[] status)
		{
			try {
				String bits = "";
				// Walks from bit 8 down to 0, and (8 - i) % 3 picks r, w and x in turn. For
				// example, mode 0600 has bits 8 and 7 set, giving "rw-------".
				for (int i = 8; i >= 0; i--) {
					bits += (attributes.mode >> i & 1) == 1 ? "rwx".charAt((8 - i) % 3) : '-';
				}
				Files.setPosixFilePermissions(Path.of(path), PosixFilePermissions.fromString(bits));
			} catch (IOException e) {
				status[0] = fail(e);
			}
		}

		public void onOpenDirectory(String path, String[] handle, int[] status)
		{
			// Any path that is not a directory, including a missing one, answers 2.
			if (!Files.isDirectory(Path.of(path))) {
				status[0] = 2;
				return;
			}
			handle[0] = "d" + handles.size();
			handles.put(handle[0], path);
		}

		public void onRemove(String path, int[] status)
		{
			try {
				Files.delete(Path.of(path));
			} catch (IOException e) {
				status[0] = fail(e);
			}
		}

		/**
		 * Files.delete removes an empty directory as well as a file, so RMDIR shares REMOVE's code
		 * and its status mapping.
		 */
		public void onRemoveDirectory(String path, int[] status)
		{
			onRemove(path, status);
		}

		public void onMakeDirectory(String path, ArchiveEntry attributes, int[] status)
		{
			try {
				Files.createDirectory(Path.of(path));
			} catch (IOException e) {
				status[0] = fail(e);
			}
		}

		public void onRename(String oldPath, String newPath, int flags, int[] status)
		{
			try {
				// Without options, Files.move fails if the target exists; a missing source throws
				// NoSuchFileException and so answers 2.
				Files.move(Path.of(oldPath), Path.of(newPath));
			} catch (IOException e) {
				status[0] = fail(e);
			}
		}
	}

	FolderServer server;
	/**
	 * Counts the ids given to requests; request checks that each answer echoes the latest one.
	 */
	int requestId;

	/** An SSH message as the transport hands it on once it is read off the wire. */
	void receive(ByteInput message)
	{
		ByteInput packet = new ByteInput(message.toByteArray());
		// The message-type byte is read here, so handlePacket starts reading after it.
		packet.readByte();
		server.handlePacket(packet);
	}

	/** Sends an SFTP request on the channel and returns the answer, read past its type and id. */
	ByteInput request(ByteInput sftp)
	{
		// Writes the length of everything after the length field. INIT (type 1) carries no request
		// id, so only other requests get the next id written after the type byte.
		sftp.setIntAt(0, sftp.getLength() - 4);
		if (sftp.getByteAt(4) != 1) {
			sftp.setIntAt(5, ++requestId);
		}
		ByteInput data = new ByteInput();
		data.writeByte((byte) 94);
		data.writeInt(server.channelId);
		data.writeByteString(sftp.toByteArray());
		// The answer starts where sent ended before this request, plus 4 to skip the SFTP length
		// field; this relies on handlePacket sending the reply before it returns.
		int before = server.sent.getLength();
		receive(data);
		ByteInput answer = new ByteInput(server.sent.toByteArray(), before + 4, server.sent.getLength() - before - 4);
		// VERSION (2) carries a version number in place of an id, so only other answers are
		// checked against requestId.
		if (answer.readByte() != 2) {
			assertEquals(requestId, answer.readInt());
		}
		return answer;
	}

	/** The status code of an answer, or -1 for another type. */
	int status(ByteInput answer)
	{
		// STATUS is type 101; its code follows the type byte and the 4-byte id.
		return answer.getByteAt(0) == 101 ? answer.getIntAt(5) : -1;
	}

	ByteInput pathRequest(int type, String path)
	{
		ByteInput sftp = SftpHelper.createPacket((byte) type);
		sftp.writeString(path, "UTF8");
		return sftp;
	}

	void openChannel()
	{
		server = new FolderServer();
		ByteInput open = new ByteInput();
		// CHANNEL_OPEN for "session" with sender channel 3, an initial window of 1 MiB and a
		// maximum packet of 32768 bytes; the confirmation is captured by sendPacket.
		open.writeByte((byte) 90);
		open.writeString("session");
		open.writeInt(3);
		open.writeInt(1 << 20);
		open.writeInt(32768);
		receive(open);
		// Negotiates version 3, which the server tests rely on when they read and write attribute
		// blocks with version 3 layout.
		ByteInput init = SftpHelper.createPacket((byte) 1);
		init.writeInt(3);
		ByteInput version = request(init);
		assertEquals(2, version.getByteAt(0));
		assertEquals(3, version.readInt());
	}

	@Test
	void servesFilesOnItsChannel() throws Exception
	{
		local = Files.createTempDirectory("channel-served");
		openChannel();
		for (String name : new String[] {"one.txt", "two.txt"}) {
			String path = local.resolve(name).toString();
			ByteInput handle = request(SftpHelper.createOpenRequest(local.toString(), path, 4, 0L, 3, 0, true, true, "/", "UTF8"));
			assertEquals(102, handle.getByteAt(0));
			byte[] id = handle.readByteString();
			byte[] text = (name + " served").getBytes();
			assertEquals(0, status(request(SftpHelper.createWriteRequest(id, 0L, text, 0, text.length, 0, null, null))));
			// The handle bytes are sent as the CLOSE (4) string, written the same way a handle
			// goes on the wire.
			assertEquals(0, status(request(pathRequest(4, new String(id)))));

			handle = request(SftpHelper.createOpenRequest(local.toString(), path, 3, 0L, 3, 0, false, true, "/", "UTF8"));
			id = handle.readByteString();
			ByteInput data = request(SftpHelper.createReadRequest(id, 4L, 100));
			assertEquals(103, data.getByteAt(0));
			assertEquals("txt served", new String(data.readByteString()));
			// "one.txt served" is 14 bytes, so a read at offset 100 gets status 1.
			assertEquals(1, status(request(SftpHelper.createReadRequest(id, 100L, 100))));
			assertEquals(0, status(request(pathRequest(4, new String(id)))));

			ByteInput attrs = request(pathRequest(17, path));
			assertEquals(105, attrs.getByteAt(0));
			assertEquals(text.length, new ArchiveEntry(attrs, 3).crc);
			ByteInput setStat = pathRequest(9, path);
			ArchiveEntry mode = new ArchiveEntry();
			mode.setFlags(4);
			mode.setMode(0600);
			// SETSTAT (9) sends the path followed by a version 3 attribute block that carries only
			// the permissions.
			mode.write(setStat, 3);
			assertEquals(0, status(request(setStat)));
			assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(Path.of(path))));
		}
		String missing = local.resolve("none.txt").toString();
		// Opening without the create flag fails through onOpen's existence check.
		assertEquals(2, status(request(SftpHelper.createOpenRequest(local.toString(), missing, 3, 0L, 3, 0, false, true, "/", "UTF8"))));
		assertEquals(2, status(request(pathRequest(7, missing))));
		assertEquals(4, status(request(pathRequest(4, "h9"))));
	}

	@Test
	void servesDirectoriesAndNamesOnItsChannel() throws Exception
	{
		local = Files.createTempDirectory("channel-served");
		openChannel();
		for (String name : new String[] {"d1", "d2"}) {
			String path = local.resolve(name).toString();
			ByteInput mkdir = pathRequest(14, path);
			// MKDIR carries an attribute block, and a zero flags word makes it empty.
			mkdir.writeInt(0);
			assertEquals(0, status(request(mkdir)));
			ByteInput handle = request(pathRequest(11, path));
			assertEquals(102, handle.getByteAt(0));
			assertEquals(0, status(request(pathRequest(4, new String(handle.readByteString())))));
			Files.writeString(local.resolve(name + ".txt"), name);
			// RENAME (18) sends the old path and then the new one.
			ByteInput rename = pathRequest(18, local.resolve(name + ".txt").toString());
			rename.writeString(path + "/moved.txt", "UTF8");
			assertEquals(0, status(request(rename)));
			assertEquals(name, Files.readString(Path.of(path, "moved.txt")));
			assertEquals(0, status(request(pathRequest(13, path + "/moved.txt"))));
			assertEquals(0, status(request(pathRequest(15, path))));
			assertFalse(Files.exists(Path.of(path)));
		}
		String missing = local.resolve("none").toString();
		// OPENDIR, REMOVE and RMDIR on a missing path all answer 2, through onOpenDirectory's
		// check or through NoSuchFileException.
		assertEquals(2, status(request(pathRequest(11, missing))));
		assertEquals(2, status(request(pathRequest(13, missing))));
		assertEquals(2, status(request(pathRequest(15, missing))));
		// Renaming a missing source answers 2 as well, from Files.move.
		ByteInput rename = pathRequest(18, missing);
		rename.writeString(missing + "2", "UTF8");
		assertEquals(2, status(request(rename)));
		// SYMLINK is not one of the requests it serves
		assertEquals(8, status(request(pathRequest(20, missing))));
	}
}
