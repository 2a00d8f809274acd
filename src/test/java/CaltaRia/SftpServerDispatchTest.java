package CaltaRia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SftpChannel's server-side dispatch (D5): SFTP requests that arrive on a channel of an
 * SftpServerConnection are answered through its callbacks, here serving a folder.
 */
class SftpServerDispatchTest
{
	@TempDir
	Path root;

	/** Serves root; the answers the channel sends are kept. */
	class FolderServer extends SftpServerConnection
	{
		Map<String, RandomAccessFile> open = new HashMap<>();
		ByteInput sent = new ByteInput();

		FolderServer() { super(null, null); }

		File file(String path) { return root.resolve(path).toFile(); }

		protected void sendChannelDataBlocking(SshChannel channel, byte[] data, int offset, int length) { sent.writeRawRange(data, offset, length); }
		public void onOpen(String path, int access, int flags, ArchiveEntry attributes, String[] handle, int[] status)
		{
			try {
				if ((flags & 2) == 0 && !file(path).exists()) {
					status[0] = 2;
					return;
				}
				open.put(path, new RandomAccessFile(file(path), (flags & 2) != 0 ? "rw" : "r"));
				handle[0] = path;
			} catch (Exception e) {
				status[0] = 4;
			}
		}
		public int onRead(String handle, long offset, int size, byte[] data, int[] status)
		{
			try {
				RandomAccessFile in = open.get(handle);
				in.seek(offset);
				int count = in.read(data, 0, size);
				status[0] = count < 0 ? 1 : 0;
				return Math.max(count, 0);
			} catch (Exception e) {
				status[0] = 4;
				return 0;
			}
		}
		public void onWrite(String handle, byte[] data, long offset, int[] status)
		{
			try {
				open.get(handle).seek(offset);
				open.get(handle).write(data);
			} catch (Exception e) {
				status[0] = 4;
			}
		}
		public void onClose(String handle, int[] status)
		{
			try {
				open.remove(handle).close();
			} catch (Exception e) {
				status[0] = 9;
			}
		}
		public void onStat(String path, boolean isHandle, int flags, ArchiveEntry attributes, int[] status)
		{
			File file = file(path);
			status[0] = file.exists() ? 0 : 2;
			attributes.setFlags(1);
			attributes.crc = file.length();
		}
		public void onSetStat(String path, boolean isHandle, ArchiveEntry attributes, int[] status) {}
		public void onOpenDirectory(String path, String[] handle, int[] status) { status[0] = 8; }
		public void onRemove(String path, int[] status) { status[0] = file(path).delete() ? 0 : 2; }
		public void onRemoveDirectory(String path, int[] status) { status[0] = file(path).delete() ? 0 : 2; }
		public void onMakeDirectory(String path, ArchiveEntry attributes, int[] status) { status[0] = file(path).mkdir() ? 0 : 4; }
		public void onRename(String oldPath, String newPath, int flags, int[] status) { status[0] = file(oldPath).renameTo(file(newPath)) ? 0 : 2; }
	}

	FolderServer server = new FolderServer();
	SftpChannel channel = new SftpChannel(server, "session", "0");
	int id = 0;

	/** Hands one request to the channel as channel data and returns its answer. */
	ByteInput ask(ByteInput request)
	{
		request.setInt(0, request.length() - 4);
		if (request.getByte(4) != 1) {
			request.setInt(5, ++id);
		}
		ByteInput data = new ByteInput();
		data.writeByteString(request.toByteArray());
		server.sent = new ByteInput();
		channel.handleRawData(data);
		ByteInput answer = new ByteInput(server.sent.toByteArray());
		answer.skip(4);
		return answer;
	}

	ByteInput request(int type, String path)
	{
		ByteInput request = SftpHelper.createPacket((byte) type);
		request.writeString(path);
		return request;
	}

	int status(ByteInput answer)
	{
		assertEquals(101, answer.readByte());
		assertEquals(id, answer.readInt());
		return answer.readInt();
	}

	@Test
	void answersEachRequestThroughTheCallbacks() throws Exception
	{
		ByteInput init = SftpHelper.createPacket((byte) 1);
		init.writeInt(3);
		ByteInput version = ask(init);
		assertEquals(2, version.readByte());
		assertEquals(3, version.readInt());
		// open for writing (pflags WRITE|CREAT), write, close
		ByteInput handle = ask(SftpHelper.createOpenRequest("", "a.txt", 4, 0L, 3, 0, 1, true, "/", "UTF-8"));
		assertEquals(102, handle.readByte());
		assertEquals(id, handle.readInt());
		byte[] handleBytes = handle.readByteString();
		assertEquals(0, status(ask(SftpHelper.createWriteRequest(handleBytes, 0L, "hello".getBytes(), 0, 5, 0, null, null))));
		ByteInput close = SftpHelper.createPacket((byte) 4);
		close.writeByteString(handleBytes);
		assertEquals(0, status(ask(close)));
		assertEquals("hello", new String(Files.readAllBytes(root.resolve("a.txt"))));
		// open for reading, read from offset 1, stat
		handle = ask(SftpHelper.createOpenRequest("", "a.txt", 3, 0L, 3, 0, 1, true, "/", "UTF-8"));
		handle.skip(5);
		ByteInput data = ask(SftpHelper.createReadRequest(handle.readByteString(), 1L, 100));
		assertEquals(103, data.readByte());
		assertEquals(id, data.readInt());
		assertEquals("ello", new String(data.readByteString()));
		ByteInput attributes = ask(request(17, "a.txt"));
		assertEquals(105, attributes.readByte());
		attributes.readInt();
		assertEquals(5, new ArchiveEntry(attributes, 3).getCrc());
		assertEquals(2, status(ask(request(17, "missing.txt"))));
		assertEquals(2, status(ask(SftpHelper.createOpenRequest("", "missing.txt", 3, 0L, 3, 0, 1, true, "/", "UTF-8"))));
		// directories, rename, remove
		ByteInput mkdir = request(14, "d");
		mkdir.writeInt(0);
		assertEquals(0, status(ask(mkdir)));
		assertTrue(Files.isDirectory(root.resolve("d")));
		ByteInput rename = request(18, "a.txt");
		rename.writeString("d/b.txt");
		assertEquals(0, status(ask(rename)));
		assertTrue(Files.exists(root.resolve("d/b.txt")));
		assertEquals(0, status(ask(request(13, "d/b.txt"))));
		assertEquals(2, status(ask(request(13, "d/b.txt"))));
		assertEquals(0, status(ask(request(15, "d"))));
		assertFalse(Files.exists(root.resolve("d")));
		// a request type it does not handle: SSH_FX_OP_UNSUPPORTED
		assertEquals(8, status(ask(request(20, "x"))));
	}
}
