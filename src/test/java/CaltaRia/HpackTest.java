/*
 * Checks HPACK compatibility in both directions against Apache HttpCore. Frames made by
 * Http2HeadersFrame must decode with HPackDecoder, and blocks made by HPackEncoder must decode
 * with Http2HeadersFrame.decodeHeaders. Each side runs two rounds, so the second block can refer
 * to dynamic table entries left by the first. Table size updates are accepted, and an invalid
 * block raises COMPRESSION_ERROR.
 */
package CaltaRia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.hc.core5.http2.hpack.HPackDecoder;
import org.apache.hc.core5.http2.hpack.HPackEncoder;
import org.apache.hc.core5.util.ByteArrayBuffer;
import org.junit.jupiter.api.Test;

class HpackTest {

  /**
   * Turns either HttpCore Header objects or HeaderField objects into one name=value; string, so
   * the two sides can be compared as text.
   */
  private static String text(List<? extends Object> headers) {
    StringBuilder b = new StringBuilder();
    for (Object h : headers) {
      if (h instanceof Header) {
        b.append(((Header) h).getName()).append('=').append(((Header) h).getValue()).append(';');
      } else {
        b.append(((HeaderField) h).getName()).append('=').append(((HeaderField) h).getValue()).append(';');
      }
    }
    return b.toString();
  }

  @Test
  void headersFramesDecodeWithHttpCore() throws Exception {
    Http2Connection connection = new Http2Connection();
    // Marks authorization as never indexed; the peer then reports the fourth header as sensitive.
    connection.setNeverIndexedHeaders("authorization");
    HPackDecoder peer = new HPackDecoder(4096, StandardCharsets.US_ASCII);
    // The connection and the peer decoder are shared across both rounds so that their dynamic
    // tables stay in step; round 0 uses Huffman coding and round 1 plain literals, on stream ids 1
    // and 3.
    for (int round = 0; round < 2; round++) {
      Http2Stream stream = new Http2Stream(connection);
      stream.requestHeaders.add(new HeaderField(":method", "GET"));
      stream.requestHeaders.add(new HeaderField(":path", "/odata/Orders?$top=" + round));
      stream.requestHeaders.add(new HeaderField("x-request-id", "abc-123"));
      stream.requestHeaders.add(new HeaderField("authorization", "Bearer xyz"));
      Http2HeadersFrame frame = new Http2HeadersFrame(stream);
      frame.setHuffmanEncoding(round == 0);
      frame.setEndHeaders();
      frame.setStreamId(1 + 2 * round);
      byte[] wire = frame.encodeFrame();
      // The HTTP/2 frame header is 9 bytes: byte 3 is the type (1, HEADERS), byte 4 the flags (4,
      // END_HEADERS), and byte 8 the low byte of the stream id; the header block starts at byte 9.
      assertEquals(1, wire[3]);
      assertEquals(4, wire[4]);
      assertEquals(1 + 2 * round, wire[8]);
      List<Header> decoded = peer.decodeHeaders(ByteBuffer.wrap(wire, 9, wire.length - 9));
      assertEquals(text(stream.requestHeaders), text(decoded));
      assertTrue(decoded.get(3).isSensitive());
    }
  }

  @Test
  void headersFromHttpCoreDecodeIncludingTableSizeUpdate() throws Exception {
    HPackEncoder peer = new HPackEncoder(4096, StandardCharsets.US_ASCII);
    List<Header> sent = Arrays.asList(new BasicHeader(":status", "200"), new BasicHeader("content-type", "application/json"),
        new BasicHeader("x-trace", "t-1"));
    Http2Stream stream = new Http2Stream(new Http2Connection());
    for (int round = 0; round < 2; round++) {
      ByteArrayBuffer block = new ByteArrayBuffer(256);
      // The third argument turns on Huffman coding for round 0 only; one stream is reused so that
      // the dynamic table carries over to round 1.
      peer.encodeHeaders(block, sent, round == 0);
      Vector got = Http2HeadersFrame.decodeHeaders(block.toByteArray(), 0, block.length(), stream);
      assertEquals(text(sent), text(got));
    }
    // A table size update to 4096 (3F E1 1F), then :method GET (82).
    byte[] update = { 0x3F, (byte) 0xE1, 0x1F, (byte) 0x82 };
    assertEquals(":method=GET;", text(Http2HeadersFrame.decodeHeaders(update, 0, update.length, stream)));
    // A one-byte block the decoder must reject; the error message starts with the HTTP/2 error
    // name.
    byte[] badIndex = { (byte) 0xFE };
    BaseException e = assertThrows(BaseException.class, () -> Http2HeadersFrame.decodeHeaders(badIndex, 0, 1, stream));
    assertTrue(e.getMessage().startsWith("COMPRESSION_ERROR"));
  }
}
