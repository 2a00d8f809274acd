package CaltaRia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * One file transfer of SftpClient: the remote handle, the local stream, the offset reached, the
 * bytes moved, the remote file's times, and in state the step and outstanding requests of an
 * async transfer.
 */
class TransferState
{
	long limit;
	Steps state = new Steps();
	private String remotePath;
	private String localPath = "";
	private byte[] handle;
	private long position;
	private long fileSize;
	private long received;
	private long sent;
	private long modifyTime;
	private long accessTime;
	private long createTime;
	private OutputStream output;
	private InputStream input;
	private boolean closeStream;
	private boolean closed;
	private TransferWindow timer;

	/** The step of an async transfer and the ids of its requests still unanswered, oldest first. */
	static class Steps
	{
		ArchiveEntry attributes;
		private int step;
		private int maxOutstanding = 1;
		private Vector requests = new Vector();

		void setStep(int step) { this.step = step; }
		int getStep() { return step; }
		void setMaxOutstanding(int count) { maxOutstanding = Math.max(1, count); }
		boolean isFull() { return requests.size() >= maxOutstanding; }
		void addRequest(int id) { requests.add(new Integer(id)); }
		void removeRequest(int id) { requests.remove(new Integer(id)); }
		int getOutstanding() { return requests.size(); }
		int getLowestRequest() { return requests.size() == 0 ? Integer.MAX_VALUE : ((Integer) requests.get(0)).intValue(); }
	}

	TransferState(String remotePath, byte[] handle)
	{
		this.remotePath = remotePath;
		this.handle = handle;
	}

	/** Opens path for reading after skipping skip bytes; size[0] gets the file's length. */
	static InputStream openInput(String path, long[] size, long skip)
	{
		try {
			File file = new File(path);
			InputStream in = new FileInputStream(file);
			size[0] = file.length();
			in.skip(skip);
			return in;
		} catch (IOException e) {
			throw new BaseException(305, "Cannot open LocalFile: " + e.getMessage());
		}
	}

	/**
	 * From a start position the local file is resumed (appended to); from the start an existing one
	 * is replaced only when overwrite is set.
	 */
	void openOutput(String path, boolean overwrite)
	{
		localPath = path;
		if (!overwrite && position == 0 && new File(path).exists()) {
			throw new BaseException(1108, "Cannot download file: LocalFile exists and Overwrite is set to false.");
		}
		try {
			output = new FileOutputStream(path, position > 0);
			closeStream = true;
		} catch (IOException e) {
			throw new BaseException(304, "Cannot open LocalFile: " + e.getMessage());
		}
	}

	void setOutput(OutputStream output, boolean closeStream)
	{
		this.output = output;
		this.closeStream = closeStream;
	}

	OutputStream getOutput() { return output; }

	void setInput(String path, InputStream input, boolean closeStream)
	{
		localPath = path;
		this.input = input;
		this.closeStream = closeStream;
	}

	InputStream getInput() { return input; }

	boolean isClosed() { return closed; }

	void close()
	{
		closed = true;
		try {
			if (output != null) {
				output.flush();
				if (closeStream) {
					output.close();
				}
			}
			if (input != null && closeStream) {
				input.close();
			}
		} catch (IOException e) {
			throw new BaseException(304, "Cannot close LocalFile: " + e.getMessage());
		}
	}

	long getPosition() { return position; }
	void setPosition(long position) { this.position = position; }
	long getFileSize() { return fileSize; }
	void setFileSize(long fileSize) { this.fileSize = fileSize; }
	byte[] getHandle() { return handle; }
	void setHandle(byte[] handle) { this.handle = handle; }
	String getLocalPath() { return localPath; }
	void setLocalPath(String localPath) { this.localPath = localPath; }
	String getRemotePath() { return remotePath; }
	void setRemotePath(String remotePath) { this.remotePath = remotePath; }
	long getReceived() { return received; }
	void addReceived(int count) { received += count; }
	long getSent() { return sent; }
	void addSent(long count) { sent += count; }
	long getModifyTime() { return modifyTime; }
	void setModifyTime(long time) { modifyTime = time; }
	long getAccessTime() { return accessTime; }
	void setAccessTime(long time) { accessTime = time; }
	long getCreateTime() { return createTime; }
	void setCreateTime(long time) { createTime = time; }
	TransferWindow getTimer() { return timer; }
	void setTimer(TransferWindow timer) { this.timer = timer; }
}
