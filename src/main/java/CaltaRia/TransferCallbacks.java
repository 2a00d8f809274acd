package CaltaRia;

/**
 * What an SftpClient tells its caller: warnings and errors, listed entries, the start, progress
 * and end of each transfer (direction 0 upload, 1 download) and a file's error.
 */
public interface TransferCallbacks
{
	void fireWarning(int code, String message);
	void fireError(int code, String message);
	void fireServerMessage(String address, int port, String message);
	void fireDirList(String longName, String fileName, boolean isDirectory, boolean isSymlink, long size, String time);
	void fireStartTransfer(int direction, String localFile, String remoteFile);
	void fireEndTransfer(int direction, String localFile, String remoteFile);
	void fireFileError(int code, String message, String localFile, String remoteFile);
	void fireTransfer(int direction, String localFile, String remoteFile, long bytesTransferred, int percentDone, byte[] data, boolean[] cancel);
}
