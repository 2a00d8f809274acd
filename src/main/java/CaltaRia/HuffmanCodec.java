/*
 * Converts strings to and from HPACK Huffman bytes by calling Jetty's static encoder and a new
 * decoder for each call.
 */
package CaltaRia;

import java.nio.ByteBuffer;

import org.eclipse.jetty.http.compression.EncodingException;
import org.eclipse.jetty.http.compression.HuffmanDecoder;
import org.eclipse.jetty.http.compression.HuffmanEncoder;

/**
 * The Huffman code of HPACK (RFC 7541 Appendix B), through Jetty's encoder and decoder.
 */
class HuffmanCodec
{
	public static byte[] encode(String text)
	{
		// The buffer is sized to exactly the octets the code needs, so array() returns the whole
		// code with no unused tail.
		ByteBuffer buffer = ByteBuffer.allocate(HuffmanEncoder.octetsNeeded(text));
		HuffmanEncoder.encode(buffer, text);
		return buffer.array();
	}

	public static String decode(byte[] data)
	{
		HuffmanDecoder decoder = new HuffmanDecoder();
		// The decoder is told that every byte of the array belongs to the one string being
		// decoded.
		decoder.setLength(data.length);
		try
		{
			return decoder.decode(ByteBuffer.wrap(data));
		}
		catch (EncodingException e)
		{
			// A bad code becomes a BaseException with code 1 that carries Jetty's message.
			throw new BaseException(1, "COMPRESSION_ERROR: Received invalid Huffman code: " + e.getMessage());
		}
	}
}
