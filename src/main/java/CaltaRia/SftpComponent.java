/*
 * Defines the events that an SFTP session reports and bridges two naming schemes for them.
 * Implementers supply getLabel and the on... callbacks. Each default fire... method forwards its
 * arguments, in the order given, to one on... method, so a caller that fires events needs only the
 * on... implementations. The forwarding is by position, so each on... parameter receives whatever
 * the fire... method passed in that place.
 */
package CaltaRia;

/**
 * The events of an SFTP session, under the two sets of names its parts use: SftpClient implements
 * the on... methods (as TransferListener), and SftpChannel fires the fire... methods, each of which
 * hands its arguments to the on... method of the same shape.
 */
public interface SftpComponent
{
	String getLabel();
	void onStatusEvent(String channelId, int direction, String localFile, String remoteFile, String msg);
	void onProgressEvent(String channelId, int direction, String localFile, String remoteFile, String opCode, long totalBytes, int percentComplete, byte[] bytes, boolean[] doCancel);
	void onListEvent(String channelId, int direction, String localFile, String remoteFile, String msg, String[] attrs);
	void onFileCompleteEvent(String channelId, int direction, String localFile, String remoteFile, String msg);
	void onEntryEvent(String channelId, DirectoryEntry dirEntry);
	void onFileStart(String channelId, int direction, String op, String localFile, String remoteFile, String args);
	void onFileEnd(String channelId, int direction, String op, String localFile, String remoteFile, String msg);
	void onFileSkip(String channelId, int direction, String localFile, String remoteFile, String msg, String args);
	void onFileRetry(String channelId, int direction, String op, String localFile, String remoteFile);
	void onFileResume(String channelId, int direction, String op, String localFile, String remoteFile);
	void onFileWarn(String channelId, int direction, String localFile, String remoteFile);
	void onFileInfo(String channelId, int direction, String localFile, String remoteFile);
	void onFileHint(String channelId, int direction, String localFile, String remoteFile, String msg);
	void onFileNote(String channelId, int direction, String op, String localFile, String remoteFile, String msg);
	void onFileTrace(String channelId, int direction, String localFile, String remoteFile, String msg);

	/**
	 * By default a request is tagged with the component's label.
	 */
	default String newRequestTag() { return getLabel(); }
	/**
	 * Errors go to onStatusEvent: the tag takes the channelId place, and code, message, localFile
	 * and remoteFile fill its next four places.
	 */
	default void fireError(String tag, int code, String message, String localFile, String remoteFile) { onStatusEvent(tag, code, message, localFile, remoteFile); }
	/**
	 * Log lines also go to onStatusEvent, with an empty tag and empty file names.
	 */
	default void fireLog(int code, String message) { onStatusEvent("", code, message, "", ""); }
	/**
	 * Streams stay open after a transfer unless an implementer returns true here.
	 */
	default boolean isCloseStreamAfterTransfer() { return false; }
	/**
	 * The start, progress and end of a transfer go to onListEvent, onProgressEvent and
	 * onFileCompleteEvent, with remoteDir in their msg or opCode place. The state, data and cancel
	 * arrays are passed as the same objects, so a value a listener writes into cancel[0] is seen
	 * by the caller.
	 */
	default void fireTransferStart(String tag, int direction, String localFile, String remoteFile, String remoteDir, String[] state) { onListEvent(tag, direction, localFile, remoteFile, remoteDir, state); }
	default void fireTransferProgress(String tag, int direction, String localFile, String remoteFile, String remoteDir, long bytes, int percent, byte[] data, boolean[] cancel) { onProgressEvent(tag, direction, localFile, remoteFile, remoteDir, bytes, percent, data, cancel); }
	default void fireTransferEnd(String tag, int direction, String localFile, String remoteFile, String remoteDir) { onFileCompleteEvent(tag, direction, localFile, remoteFile, remoteDir); }
	default void fireDirectoryEntry(String tag, DirectoryEntry entry) { onEntryEvent(tag, entry); }
	/**
	 * Each remote file operation maps to one file callback: created to onFileRetry, deleted to
	 * onFileResume, attributes set to onFileHint, directory removed to onFileTrace, and renamed to
	 * onFileStart with newName in its args place.
	 */
	default void fireFileCreated(String tag, int code, String message, String remoteFile, String remoteDir) { onFileRetry(tag, code, message, remoteFile, remoteDir); }
	default void fireFileDeleted(String tag, int code, String message, String remoteFile, String remoteDir) { onFileResume(tag, code, message, remoteFile, remoteDir); }
	default void fireAttributesSet(String tag, int code, String message, String remoteFile, String remoteDir) { onFileHint(tag, code, message, remoteFile, remoteDir); }
	default void fireDirectoryRemoved(String tag, int code, String message, String directory, String remoteDir) { onFileTrace(tag, code, message, directory, remoteDir); }
	default void fireFileRenamed(String tag, int code, String message, String remoteFile, String remoteDir, String newName) { onFileStart(tag, code, message, remoteFile, remoteDir, newName); }
	/**
	 * Completed downloads, uploads and appends go to onFileEnd, onFileNote and onFileSkip. Created
	 * directories and completed lists go to onFileWarn and onFileInfo, which take only the tag,
	 * code, message and directory.
	 */
	default void fireDownloadComplete(String tag, int code, String message, String localFile, String remoteFile, String remoteDir) { onFileEnd(tag, code, message, localFile, remoteFile, remoteDir); }
	default void fireUploadComplete(String tag, int code, String message, String localFile, String remoteFile, String remoteDir) { onFileNote(tag, code, message, localFile, remoteFile, remoteDir); }
	default void fireAppendComplete(String tag, int code, String message, String localFile, String remoteFile, String remoteDir) { onFileSkip(tag, code, message, localFile, remoteFile, remoteDir); }
	default void fireDirectoryCreated(String tag, int code, String message, String remoteDir) { onFileWarn(tag, code, message, remoteDir); }
	default void fireListComplete(String tag, int code, String message, String remoteDir) { onFileInfo(tag, code, message, remoteDir); }
}
