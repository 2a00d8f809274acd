/*
 * Callbacks added to SshUserHandler for status, warning, error and server messages, and for each
 * step of a channel's life, keyed by channel id.
 */
package CaltaRia;

public abstract interface ContentHandler extends SshUserHandler
{
	public abstract void warning(int code, String message);

	public abstract void serverMessage(String address, int port, String message);

	public abstract void error(int code, String message);

	public abstract void status(int code, String message);

	public abstract void channelOpened(String channelId);

	public abstract void channelData(String channelId, byte[] data);

	/**
	 * accept is an array, so the implementation can set its elements and the caller sees the
	 * answer after the call returns.
	 */
	public abstract void channelOpenRequest(String channelId, String type, byte[] data, boolean[] accept);

	public abstract void channelReady(String channelId);

	public abstract void channelRequest(String channelId, String request, byte[] data, boolean[] accept);

	public abstract void channelRequestNoReply(String channelId, String request, byte[] data);

	public abstract void channelEof(String channelId);

	public abstract void channelClosed(String channelId);
}
