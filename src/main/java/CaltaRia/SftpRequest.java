/*
 * Carries the settings and progress of one queued SFTP operation. The ids of sent requests are
 * kept in send order and consumed from the front. Responses are kept in the order that
 * SftpHelper.addSortedPacket gives and are also read from the front. closeStreams releases the
 * local streams when the operation ends.
 */
package CaltaRia;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * One queued operation of SftpChannel: its settings, its step (state, 99 when done), the ids of
 * the requests it has sent and the responses that came back for them, both in order.
 */
class SftpRequest
{
	int type;
	int state;
	String tag = "";
	BaseException error;
	String remoteFile = "";
	String remoteDir = "";
	String localFile = "";
	String newName = "";
	String directoryName = "";
	String fileFilter = "";
	String dateFormat = "";
	Vector pathComponents = new Vector();
	byte[] handle;
	byte[] handleBytes;
	byte[] buffer;
	byte[] localNewline;
	byte[] remoteNewline;
	ArchiveEntry attributes;
	boolean exists;
	boolean pathMode;
	boolean overwrite;
	boolean followSymlinks;
	boolean caseSensitive;
	boolean appendMode;
	boolean closeStream;
	boolean preserveTimestamps;
	boolean autoCreateDirs;
	int transferMode;
	int maxPendingRequests;
	int bufferSize;
	int queueDepth;
	int retryCount;
	int length;
	int realPathControl;
	int maxProtocolVersion;
	int bytesReceived;
	long bytesSent;
	long offset;
	long startByte;
	long fileSize;
	long byteLimit;
	long baseOffset;
	DateFormatter timer;
	OutputStream outputStream;
	InputStream inputStream;
	private Vector requestIds = new Vector();
	private Vector responses = new Vector();

	void addRequestId(int id)
	{
		requestIds.add(new Integer(id));
	}

	int firstRequestId()
	{
		// A result of -1 means no request is outstanding.
		return requestIds.size() == 0 ? -1 : ((Integer) requestIds.get(0)).intValue();
	}

	void dropRequestId()
	{
		if (requestIds.size() > 0) {
			requestIds.removeElementAt(0);
		}
	}

	boolean matchesRequestId(int id)
	{
		// Integer equality compares values, so any queued id matches, not only the first.
		return requestIds.contains(new Integer(id));
	}

	int outstandingCount()
	{
		return requestIds.size();
	}

	void addResponse(ByteInput packet)
	{
		SftpHelper.addSortedPacket(packet, responses);
	}

	int responseCount()
	{
		return responses.size();
	}

	ByteInput firstResponse()
	{
		// This throws when no response is queued, so check responseCount first.
		return (ByteInput) responses.get(0);
	}

	void dropResponse()
	{
		responses.removeElementAt(0);
	}

	void closeStreams()
	{
		try {
			// Streams are closed only when closeStream is set. A failing close is ignored, and
			// both references are dropped either way.
			if (outputStream != null && closeStream) {
				outputStream.close();
			}
			if (inputStream != null && closeStream) {
				inputStream.close();
			}
		} catch (Exception e) {}
		outputStream = null;
		inputStream = null;
	}
}
