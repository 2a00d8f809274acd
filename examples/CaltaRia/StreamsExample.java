/*
 * Prints a file Base64-encoded, then builds an HTTP/2 HEADERS frame and decodes it again. The
 * frame is encoded from one Http2Stream's request headers, and the bytes are decoded into a frame
 * on a second, fresh stream and connection. The headers that come back are printed one per line.
 */
package CaltaRia;

import java.io.FileInputStream;
import java.util.Vector;

/**
 * Prints a file Base64-encoded (76-character lines), then an HTTP/2 HEADERS frame for a GET of the
 * path given, in hexadecimal, and the headers decoded back from it.
 * Run: mvn -B -q test-compile exec:java -Dexec.mainClass=CaltaRia.StreamsExample -Dexec.classpathScope=test -Dexec.args="README.md /odata/Orders"
 */
public class StreamsExample
{
	public static void main(String[] args) throws Exception
	{
		// The wrapper encodes as it is read, so readAllBytes returns the encoded text.
		System.out.write(new Base64InputStream(new FileInputStream(args[0])).readAllBytes());
		System.out.println();

		Http2Stream stream = new Http2Stream(new Http2Connection());
		stream.requestHeaders.add(new HeaderField(":method", "GET"));
		stream.requestHeaders.add(new HeaderField(":path", args[1]));
		stream.requestHeaders.add(new HeaderField(":authority", "localhost"));
		Http2HeadersFrame frame = new Http2HeadersFrame(stream);
		// A GET carries no body and all three headers fit one frame, so END_STREAM and END_HEADERS
		// are both set.
		frame.setEndStream();
		frame.setEndHeaders();
		// Client-opened streams use odd ids, and 1 is the first.
		frame.setStreamId(1);
		byte[] wire = frame.encodeFrame();
		System.out.println(ByteArrays.toHex(wire));

		// A new connection has empty header-compression state, matching that of the encoding
		// connection, which has sent nothing before.
		Http2HeadersFrame received = new Http2HeadersFrame(new Http2Stream(new Http2Connection()));
		received.decodeFrame(wire);
		Vector headers = received.getHeaders();
		for (int i = 0; i < headers.size(); i++)
			System.out.println(headers.get(i));
	}
}
