/*
 * Callbacks through which a run reports log lines, file events, progress percentages with optional
 * text, error codes, binary chunks with their content headers, text, result codes and packets.
 */
package CaltaRia;

public interface ResultListener
{
	public void logMessage(String source, int level, String message);

	public void logFileEvent(String filename, String event, boolean success, long length, String message);

	public void onStatus(int percent);

	public void onStatusText(int percent, String status);

	public void onError(int code, String text);

	public void onBinaryChunk(byte[] b, String contentType, String encoding, String contentDisposition, boolean[] last);

	public void onText(String data);

	public void onCode(int code);

	public void onPacket(int type, long size, int uncompressedSize, byte[] data);
}
