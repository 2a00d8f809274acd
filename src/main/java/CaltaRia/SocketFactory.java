/*
 * Declares, without implementing them, the platform operations the driver routes through one type.
 * These are the buffer sizes of stream and datagram sockets, the creation and connection of
 * datagram and multicast sockets and their time-to-live, and setting a packet's data. It also
 * covers temporary files, URL encoding, string replacement, file-system roots and opening a file
 * at a position. Callers hold an implementation and never reach those library classes directly for
 * these steps.
 */
package CaltaRia;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * Platform socket and file helpers.
 */
public interface SocketFactory
{
	boolean supportsDatagramOptions(DatagramSocket socket);

	void setSocketReceiveBufferSize(Socket socket, int bufferSize) throws SocketException;

	int getSocketReceiveBufferSize(Socket socket) throws SocketException;

	void setSocketSendBufferSize(Socket socket, int bufferSize) throws SocketException;

	int getSocketSendBufferSize(Socket socket) throws SocketException;

	DatagramSocket createDatagramSocket(InetAddress addr, int port, boolean isMulti) throws IOException;

	/**
	 * IllegalArgumentException and SecurityException are unchecked, so the throws clause does not
	 * force callers to catch them.
	 */
	void connectDatagramSocket(DatagramSocket socket, InetAddress addr, int port) throws IllegalArgumentException, SecurityException;

	void setDatagramReceiveBufferSize(DatagramSocket socket, int bufferSize) throws SocketException;

	int getDatagramReceiveBufferSize(DatagramSocket socket) throws SocketException;

	void setDatagramSendBufferSize(DatagramSocket socket, int bufferSize) throws SocketException;

	int getDatagramSendBufferSize(DatagramSocket socket) throws SocketException;

	MulticastSocket createMulticastSocket(InetAddress addr, int port, boolean isMulti) throws IOException;

	void setTimeToLive(MulticastSocket sock, int ttl) throws IOException;

	int getTimeToLive(MulticastSocket sock) throws IOException;

	void setPacketData(DatagramPacket packet, byte buffer[], int offset, int length);

	File createTempFile() throws ExceptionFormatter;

	File createTempFileIn(String directory) throws ExceptionFormatter;

	String urlEncode(String url) throws IOException;

	String replace(String content, String oldpattern, String newpattern);

	File[] listRoots();

	RandomAccessFile openAt(String filename, long pos) throws IOException;
}
