/*
 * Drives an SftpClient against a real OpenSSH daemon, started once for the whole class, whose sftp
 * subsystem is the Debian sftp-server, with one test per group of client jobs. Before each test,
 * connect() gives a fresh client logged in with the Sshd account and pointed at that test's
 * temporary remote directory; disconnect() closes it afterwards. The server runs on the same
 * machine, so tests place and inspect remote files straight through the local file system. The
 * Events recorder collects what the client reports through its callbacks. Settings go to the
 * client through config as name=value lines, and the remote and local file names through the calls
 * shown in download().
 */
package CaltaRia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import org.junit.jupiter.api.io.TempDir;

/**
 * SFTP client jobs (D4) against Debian's sftp-server behind a local OpenSSH server.
 */
class SftpClientTest
{
	static final String SFTP_SERVER = "/usr/lib/openssh/sftp-server";
	static final String GESFTPSERVER = "/usr/libexec/gesftpserver";
	/**
	 * Shared by all tests: startServer sets it and stopServer stops it, so its port stays the same
	 * for the whole class.
	 */
	static Sshd sshd;
	/**
	 * Instance fields get new directories for every test, so files from one test never show up in
	 * another test's listing.
	 */
	@TempDir
	Path remote;
	@TempDir
	Path local;
	SftpClient sftp;
	/**
	 * An instance field, so each test starts with empty lists.
	 */
	Events events = new Events();

	@BeforeAll
	static void startServer() throws Exception
	{
		// Only the Subsystem line is passed here; speaksVersionSixToGesftpserver reaches the other
		// server program through the client's SftpServerExec setting instead.
		sshd = Sshd.start("Subsystem sftp " + SFTP_SERVER);
	}

	@AfterAll
	static void stopServer()
	{
		// Guards against a start that threw before sshd was assigned.
		if (sshd != null) {
			sshd.stop();
		}
	}

	/** Records what the client reports. */
	static class Events implements TransferCallbacks, SshUserHandler
	{
		/**
		 * Messages from log(); the packet-trace test searches them.
		 */
		List<String> log = new ArrayList<>();
		/**
		 * One entry per listed item: the name with a trailing slash for a directory, else
		 * name:size, so b.txt of six bytes appears as b.txt:6.
		 */
		List<String> listed = new ArrayList<>();
		/**
		 * Both general errors and per-file errors land here as code followed by message.
		 */
		List<String> errors = new ArrayList<>();
		List<String> ended = new ArrayList<>();
		/**
		 * Holds only the byte count from the latest fireTransfer call.
		 */
		long transferred;

		public void customAuth(String[] arguments) {}
		public void verifyServerKey(byte[] key, String print, String algorithm, String issuer, String subject, String message, boolean[] accept) {}
		public void debug(String message) {}
		public void log(int level, String origin, String message) { log.add(message); }
		public void prompt(String name, String instructions, String prompt, String[] answer, boolean echo) {}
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
		// The temporary directory belongs to the user running the tests, while the server acts for
		// Sshd.USER, so it must be writable by everyone for uploads, renames and new directories
		// to succeed.
		Files.setPosixFilePermissions(remote, PosixFilePermissions.fromString("rwxrwxrwx"));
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

	/**
	 * The test's own user writes the file; it is then handed to Sshd.USER and made readable and
	 * writable by all, so the server can read, overwrite, rename and delete it.
	 */
	Path remoteFile(String name, String text) throws Exception
	{
		Path file = remote.resolve(name);
		Files.write(file, text.getBytes());
		Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-rw-rw-"));
		Sshd.run("chown", Sshd.USER, file.toString());
		return file;
	}

	@Test
	void listsWithMaskAndExclude() throws Exception
	{
		// Three files of 5, 6 and 7 bytes and one directory give the listing its four named
		// entries.
		remoteFile("a.txt", "alpha");
		remoteFile("b.txt", "bravo!");
		remoteFile("c.log", "charlie");
		Files.createDirectory(remote.resolve("sub"));
		assertEquals(remote + "/", sftp.getRemoteDirectory());
		sftp.listDirectory();
		// Six entries: the four made above plus two more that the server lists. The event text
		// serves as the failure message.
		assertEquals(6, sftp.getListEntries().size(), events.listed.toString());
		assertTrue(events.listed.contains("sub/") && events.listed.contains("b.txt:6"), events.listed.toString());
		events.listed.clear();
		sftp.isAeadCipher("*.TXT"); // the remote file, here a mask
		sftp.config("ExcludeFileMask=b*");
		// Both filters apply together: *.TXT matches a.txt and b.txt regardless of case, and the
		// exclude mask b* then drops b.txt, leaving only a.txt of 5 bytes.
		sftp.listDirectory();
		assertEquals(List.of("a.txt:5"), events.listed);
		// Setting a remote directory that does not exist fails with code 1106.
		assertEquals(1106, assertThrows(BaseException.class, () -> sftp.logDebug("missing")).getCode());
	}

	/**
	 * Applies the settings, sets the local target and the remote name, downloads, and returns the
	 * local file's text.
	 */
	String download(String name, String settings) throws Exception
	{
		sftp.config(settings);
		Path target = local.resolve(name);
		sftp.stripVersionPrefix(target.toString()); // the local file
		sftp.isAeadCipher(name);
		sftp.download();
		return new String(Files.readAllBytes(target));
	}

	@Test
	void downloadsSyncAsyncToStreamAndFromStartByte() throws Exception
	{
		// 20,000 numbered lines make 108,890 bytes: 10 one-digit, 90 two-digit, 900 three-digit,
		// 9,000 four-digit and 10,000 five-digit numbers, each followed by a newline.
		StringBuilder big = new StringBuilder();
		for (int i = 0; i < 20000; i++) {
			big.append(i).append('\n');
		}
		remoteFile("big.txt", big.toString());
		remoteFile("small.txt", "hello");
		// With MaxFileData=4096 the file spans 27 pieces (26 full ones and 2,394 bytes left over).
		// The text compare shows the asynchronous path joins them back in order.
		assertEquals(big.toString(), download("big.txt", "AsyncTransfer=true\nMaxFileData=4096"));
		// an existing local file is replaced only with the overwrite flag
		assertEquals(1108, assertThrows(BaseException.class, () -> download("big.txt", "AsyncTransfer=false")).getCode());
		// Turns on overwriting, which the next synchronous download into the same target needs.
		sftp.flushPending(true);
		assertEquals(big.toString(), download("big.txt", "AsyncTransfer=false"));
		assertEquals("hello", download("small.txt", "AsyncTransfer=true"));
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// With an output stream set, download writes into it instead of the local file.
		sftp.setLocalOutput(out);
		sftp.isAeadCipher("small.txt");
		sftp.download();
		assertEquals("hello", out.toString());
		// Cleared so the downloads below go to files again.
		sftp.setLocalOutput(null);
		// from a start byte the local file is resumed
		for (String async : new String[] {"true", "false"}) {
			// The local file holds 2 bytes and StartByte=2 reads "hello" from offset 2, so "llo"
			// is appended. The file is rewritten on each pass because the previous pass completed
			// it.
			localFile("small.txt", "he");
			sftp.config("StartByte=2");
			assertEquals("hello", download("small.txt", "AsyncTransfer=" + async), async);
		}
		// A missing remote file fails in both transfer modes.
		assertThrows(BaseException.class, () -> download("missing.txt", "AsyncTransfer=false"));
		assertThrows(BaseException.class, () -> download("missing.txt", "AsyncTransfer=true"));
		// a read that fails is the error, not the handle's close after it
		Files.createDirectory(remote.resolve("folder"));
		BaseException read = assertThrows(BaseException.class, () -> download("folder", "AsyncTransfer=false"));
		assertTrue(read.getMessage().startsWith("Read remote file failed"), read.getMessage());
	}

	@Test
	void asciiDownloadWritesTheLocalLineEnd() throws Exception
	{
		// 8 bytes with LF line ends become 10 bytes locally, as each of the two LFs is written as
		// CR LF.
		remoteFile("lines.txt", "one\ntwo\n");
		sftp.config("LocalEOL=\r\n");
		// TransferMode=1 selects the text mode that applies LocalEOL; LocalEOL was set by the
		// earlier config call and still holds.
		assertEquals("one\r\ntwo\r\n", download("lines.txt", "TransferMode=1"));
	}

	/**
	 * Writes into the local temporary directory with the test's own permissions. No change of
	 * owner is needed, since the client reads and writes local files itself.
	 */
	Path localFile(String name, String text) throws Exception
	{
		Path file = local.resolve(name);
		Files.write(file, text.getBytes());
		return file;
	}

	/**
	 * Reads a remote file straight from disk, without the client, to check what an upload left.
	 */
	String remoteText(String name) throws Exception
	{
		return new String(Files.readAllBytes(remote.resolve(name)));
	}

	@Test
	void uploadsAppendsAndUploadsFromStream() throws Exception
	{
		StringBuilder big = new StringBuilder();
		for (int i = 0; i < 20000; i++) {
			big.append(i).append('\n');
		}
		// Each pass uses its own remote names, so the synchronous pass never sees the files of the
		// asynchronous pass.
		for (String async : new String[] {"true", "false"}) {
			sftp.config("AsyncTransfer=" + async);
			// up.txt is rewritten on every pass, so both passes upload the same 108,890 bytes.
			sftp.stripVersionPrefix(localFile("up.txt", big.toString()).toString());
			sftp.isAeadCipher("up-" + async + ".txt");
			sftp.resumeUpload(); // the plain upload
			assertEquals(big.toString(), remoteText("up-" + async + ".txt"), async);
			// The four-byte tail goes to the same remote name, so the remote file grows to the big
			// text plus tail.
			sftp.stripVersionPrefix(localFile("tail.txt", "tail").toString());
			sftp.upload(); // appends
			assertEquals(big + "tail", remoteText("up-" + async + ".txt"), async);
			// An input stream replaces the local file as the source. It is cleared right after, so
			// the uploads that follow read files again.
			sftp.setLocalInput(new java.io.ByteArrayInputStream("streamed".getBytes()));
			sftp.isAeadCipher("stream-" + async + ".txt");
			sftp.resumeUpload();
			sftp.setLocalInput(null);
			assertEquals("streamed", remoteText("stream-" + async + ".txt"), async);
		}
		// PreserveFileTime gives the remote file the local file's times
		Path dated = localFile("dated.txt", "old");
		// A fixed time in whole seconds, so the remote copy can be compared to the millisecond.
		Files.setLastModifiedTime(dated, java.nio.file.attribute.FileTime.fromMillis(1500000000000L));
		sftp.config("PreserveFileTime=true");
		for (String async : new String[] {"true", "false"}) {
			sftp.config("AsyncTransfer=" + async);
			sftp.stripVersionPrefix(dated.toString());
			sftp.isAeadCipher("dated-" + async + ".txt");
			sftp.resumeUpload();
			assertEquals(1500000000000L, Files.getLastModifiedTime(remote.resolve("dated-" + async + ".txt")).toMillis(), async);
			// the access time is the local one (which reading the file may have moved), not 1970
			assertEquals(((java.nio.file.attribute.FileTime) Files.getAttribute(dated, "lastAccessTime")).toMillis() / 1000,
					((java.nio.file.attribute.FileTime) Files.getAttribute(remote.resolve("dated-" + async + ".txt"), "lastAccessTime")).toMillis() / 1000, async);
		}
		sftp.config("PreserveFileTime=false");
		// A local source that does not exist fails the upload.
		sftp.stripVersionPrefix(local.resolve("missing.txt").toString());
		sftp.isAeadCipher("never.txt");
		assertThrows(BaseException.class, () -> sftp.resumeUpload());
		sftp.stripVersionPrefix(localFile("up.txt", "x").toString());
		// The remote parent directories do not exist and the upload does not create them, so it
		// fails.
		sftp.isAeadCipher("no/such/dir.txt");
		assertThrows(BaseException.class, () -> sftp.resumeUpload());
		// The failing stream is checked in synchronous mode only, where the failure carries code
		// 305.
		sftp.config("AsyncTransfer=false");
		// An input stream whose every read throws.
		sftp.setLocalInput(new java.io.InputStream() {
			public int read() throws java.io.IOException { throw new java.io.IOException("gone"); }
		});
		sftp.isAeadCipher("broken.txt");
		assertEquals(305, assertThrows(BaseException.class, () -> sftp.resumeUpload()).getCode());
	}

	@Test
	void queuedTransfersMoveEachFile() throws Exception
	{
		remoteFile("q1.txt", "one");
		remoteFile("q2.txt", "two");
		for (String async : new String[] {"true", "false"}) {
			sftp.config("AsyncTransfer=" + async);
			// Three queued downloads, each pairing a local target with a remote name. The third
			// names a missing file.
			sftp.queueTransfer(local.resolve("q1-" + async).toString(), "q1.txt");
			sftp.queueTransfer(local.resolve("q2-" + async).toString(), "q2.txt");
			sftp.queueTransfer(local.resolve("q3-" + async).toString(), "missing.txt");
			// One download call works through the queue. The missing file becomes a single error
			// event, while the other two files still arrive.
			sftp.download();
			assertEquals("one", new String(Files.readAllBytes(local.resolve("q1-" + async))), async);
			assertEquals("two", new String(Files.readAllBytes(local.resolve("q2-" + async))), async);
			assertEquals(1, events.errors.size(), events.errors.toString());
			events.errors.clear();
			// Queued uploads pair a local source with a remote name and all run on one
			// resumeUpload call.
			sftp.queueTransfer(localFile("u1", "up one").toString(), "u1-" + async);
			sftp.queueTransfer(localFile("u2", "up two").toString(), "u2-" + async);
			sftp.resumeUpload();
			assertEquals("up one", remoteText("u1-" + async), async);
			assertEquals("up two", remoteText("u2-" + async), async);
		}
	}

	@Test
	void managesRemoteFilesAndDirectories() throws Exception
	{
		remoteFile("old.txt", "data");
		remoteFile("gone.txt", "x");
		assertTrue(sftp.fileExists("old.txt"));
		assertFalse(sftp.fileExists("missing.txt"));
		sftp.isAeadCipher("old.txt");
		// Renames the current remote name, old.txt, to new.txt on the server.
		sftp.renameFile("new.txt");
		assertTrue(Files.exists(remote.resolve("new.txt")) && !Files.exists(remote.resolve("old.txt")));
		sftp.isAeadCipher("missing.txt");
		// Renaming a file that does not exist fails.
		assertThrows(BaseException.class, () -> sftp.renameFile("other.txt"));
		sftp.deleteFile("gone.txt");
		assertFalse(Files.exists(remote.resolve("gone.txt")));
		// The second delete of the same file fails.
		assertThrows(BaseException.class, () -> sftp.deleteFile("gone.txt"));
		// Neither p nor q exists yet, so the call creates the whole chain of directories.
		sftp.makeDirectory("p/q/r");
		assertTrue(Files.isDirectory(remote.resolve("p/q/r")));
		sftp.removeDirectory("p/q/r");
		assertFalse(Files.exists(remote.resolve("p/q/r")));
		// Removing the already removed directory fails.
		assertThrows(BaseException.class, () -> sftp.removeDirectory("p/q/r"));
		// creates an empty file, and fails on one that exists
		sftp.fetchFileAttributes("created.txt");
		assertEquals(0, Files.size(remote.resolve("created.txt")));
		assertThrows(BaseException.class, () -> sftp.fetchFileAttributes("new.txt"));
		// the same client connects again after a disconnect
		sftp.disconnect();
		// The same object connects again, and the remote directory is set anew, just as connect()
		// did for the first connection.
		sftp.setConnected("127.0.0.1", sshd.port);
		sftp.logDebug(remote.toString());
		assertTrue(sftp.fileExists("new.txt"));
	}

	@Test
	void getsAndSetsAttributes() throws Exception
	{
		remoteFile("f.txt", "12345");
		sftp.isAeadCipher("f.txt");
		// The value read through getCrc equals the file size, 5 for the five bytes of 12345.
		ArchiveEntry attributes = sftp.getFileAttrs();
		assertEquals(5, attributes.getCrc());
		// Only the permission bits are compared, because the mode also holds file-type bits.
		assertEquals("666", Integer.toOctalString(attributes.getMode() & 0777));
		ArchiveEntry change = new ArchiveEntry();
		// Flags 4 with mode 0640 change only the permission bits. getFileAttrs afterwards reads
		// the new mode back from the server.
		change.setFlags(4);
		change.setMode(0640);
		// setFileAttrs stores the change, and setFileAttributes sends it for the current remote
		// name.
		sftp.setFileAttrs(change);
		sftp.setFileAttributes();
		assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(remote.resolve("f.txt"))));
		assertEquals("640", Integer.toOctalString(sftp.getFileAttrs().getMode() & 0777));
		sftp.isAeadCipher("missing.txt");
		// Both reading and writing the attributes of a missing file fail.
		assertThrows(BaseException.class, () -> sftp.getFileAttrs());
		sftp.setFileAttrs(change);
		assertThrows(BaseException.class, () -> sftp.setFileAttributes());
	}

	@Test
	void readsLinksFreeSpaceRawPacketsAndTracesPackets() throws Exception
	{
		remoteFile("target.txt", "t");
		Files.createSymbolicLink(remote.resolve("link"), remote.resolve("target.txt"));
		// ReadLink answers with the absolute path the link was created with.
		assertEquals(remote.resolve("target.txt").toString(), sftp.config("ReadLink=" + remote.resolve("link")));
		assertThrows(BaseException.class, () -> sftp.config("ReadLink=" + remote.resolve("missing")));
		// GetSpaceInfo fetches the figures that FreeSpace and TotalSpace then return as text.
		sftp.config("GetSpaceInfo");
		long free = Long.parseLong(sftp.config("FreeSpace"));
		long total = Long.parseLong(sftp.config("TotalSpace"));
		// Free space must lie within a tenth of the total of what Java reports for the same
		// directory, since other writers can change it between the two readings.
		assertTrue(free > 0 && free <= total && Math.abs(free - remote.toFile().getFreeSpace()) < total / 10, free + " of " + total);
		// SSH_FXP_STAT (17) of the directory: the answer is SSH_FXP_ATTRS (105)
		String path = remote.toString();
		String stat = "\u0011\0\0\0\0\0\0\0" + (char) path.length() + path;
		// SendSFTPPacket returns the reply packet as text, and its first character is the packet
		// type.
		assertEquals(105, sftp.config("SendSFTPPacket=" + stat).charAt(0));
		// OpenSSH's sftp-server does not offer check-file-handle
		sftp.isAeadCipher("target.txt");
		// A remote file and a local file are both set before CheckFileHash is asked for.
		sftp.stripVersionPrefix(localFile("target.txt", "t").toString());
		BaseException hash = assertThrows(BaseException.class, () -> sftp.config("CheckFileHash"));
		assertTrue(hash.getMessage().startsWith("Check file hash failed [8]"), hash.getMessage());
		// At LogLevel=3 every packet, in both directions, is traced through the log callback with
		// its type number and name.
		sftp.config("LogLevel=3");
		sftp.fileExists("target.txt");
		assertTrue(events.log.stream().anyMatch(line -> line.startsWith("[SFTP] Outgoing packet type (17) : SSH_FXP_STAT")), events.log.toString());
		assertTrue(events.log.stream().anyMatch(line -> line.startsWith("[SFTP] Incoming packet type (105): SSH_FXP_ATTRS")), events.log.toString());
	}

	@Test
	void speaksVersionSixToGesftpserver() throws Exception
	{
		// Disconnects first, so the new protocol version and server program apply to a fresh
		// connection.
		sftp.disconnect();
		sftp.config("ProtocolVersion=6\nSftpServerExec=" + GESFTPSERVER);
		sftp.setConnected("127.0.0.1", sshd.port);
		sftp.logDebug(remote.toString());
		remoteFile("old.txt", "0123456789");
		sftp.isAeadCipher("old.txt");
		sftp.renameFile("new.txt");
		assertTrue(Files.exists(remote.resolve("new.txt")));
		// an upload from a start byte keeps what stands before it
		sftp.stripVersionPrefix(localFile("new.txt", "0123456789abc").toString());
		sftp.isAeadCipher("new.txt");
		sftp.config("StartByte=10");
		sftp.resumeUpload();
		assertEquals("0123456789abc", remoteText("new.txt"));
		// gesftpserver also refuses the hash request, with the same bracketed status.
		BaseException hash = assertThrows(BaseException.class, () -> sftp.config("CheckFileHash"));
		assertTrue(hash.getMessage().startsWith("Check file hash failed [8]"), hash.getMessage());
	}
}
