/*
 * Checks the stream helpers byte for byte. Base64InputStream must produce the same text as the
 * JDK's MIME encoder, and SectionedInputStream must decode a chunked body. A pooled buffer must
 * come back from its pool after recycling, and BinaryStreamTask must write a converted value.
 * HeaderPair names must lose cloud metadata prefixes. `oneByteReads` feeds the decoders one byte
 * per read, so they are also checked against input that arrives in the smallest possible pieces.
 */
package CaltaRia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Random;

import org.junit.jupiter.api.Test;

class StreamsTest {

  /** A source that gives at most one byte a read, as a slow network stream may. */
  static InputStream oneByteReads(byte[] data) {
    // Only the array read is capped; FilterInputStream's `read(byte[])` calls this method, so it
    // is capped too.
    return new FilterInputStream(new ByteArrayInputStream(data)) {
      @Override
      public int read(byte[] b, int off, int len) throws IOException {
        return super.read(b, off, Math.min(len, 1));
      }
    };
  }

  @Test
  void base64StreamMatchesMimeEncodingWithShortReads() throws Exception {
    // A fixed seed keeps the data the same on every run. Since 7000 = 3 × 2333 + 1, the MIME text
    // is 2334 groups of 4, that is 9336 characters, ending in "==" padding. The encoder breaks
    // lines every 76 characters, so the stream must reproduce 122 full lines plus 64 characters.
    byte[] data = new byte[7000];
    new Random(7).nextBytes(data);
    String expected = Base64.getMimeEncoder().encodeToString(data);
    String whole = new String(new Base64InputStream(new ByteArrayInputStream(data)).readAllBytes(), StandardCharsets.US_ASCII);
    String trickled = new String(new Base64InputStream(oneByteReads(data)).readAllBytes(), StandardCharsets.US_ASCII);
    assertEquals(expected, whole);
    assertEquals(expected, trickled);
  }

  @Test
  void chunkedStreamWithShortReads() throws Exception {
    // Chunk sizes are hex: 5 gives "hello", b (11) gives ", chunked!\n", and the 0 chunk ends the
    // body, so the decoded text is 16 bytes.
    byte[] wire = "5\r\nhello\r\nb\r\n, chunked!\n\r\n0\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
    byte[] body = new SectionedInputStream(oneByteReads(wire)).readAllBytes();
    assertEquals("hello, chunked!\n", new String(body, StandardCharsets.US_ASCII));
  }

  @Test
  void pooledBufferReturnsToItsPool() throws Exception {
    BufferPool pool = new BufferPool();
    // Capacity 8: after 5 bytes the 4-byte write at the assertThrows would reach 9, so it must
    // fail.
    PooledBuffer buffer = pool.get(8);
    buffer.write("abcde".getBytes(StandardCharsets.US_ASCII), 0, 5);
    assertEquals("abc", new String(buffer.copyPrefix(3).getData(), StandardCharsets.US_ASCII));
    assertThrows(Exception.class, () -> buffer.write(new byte[4], 0, 4));
    // A recycled buffer is handed out again by the next `get` of the same size, with its position
    // reset to 0.
    buffer.recycle();
    PooledBuffer again = pool.get(8);
    assertSame(buffer, again);
    assertEquals(0, again.getPosition());
  }

  @Test
  void binaryStreamTaskWritesConvertedValue() throws Exception {
    // The "base64" conversion turns the three bytes "hi!" into "aGkh"; `getLength` reports the 3
    // input bytes, not the 4 output characters.
    StreamContext context = new StreamContext(null, "base64", null);
    BinaryStreamTask task = new BinaryStreamTask(context, new BinaryData("hi!".getBytes(StandardCharsets.US_ASCII)));
    task.run();
    assertEquals("aGkh", context.getOutput().toString("US-ASCII"));
    assertEquals(3, task.getLength());
  }

  @Test
  void headerPairDropsCloudMetadataPrefixes() throws Exception {
    // "x-amz-meta-" and "x-goog-meta-" prefixes are dropped from the name, a clone keeps the
    // stripped name and value, and other header names stay as given.
    assertEquals("owner", new HeaderPair("x-amz-meta-owner", "ada").getName());
    HeaderPair google = new HeaderPair("x-goog-meta-color", "red");
    HeaderPair copy = (HeaderPair) google.clone();
    assertEquals("color", copy.getName());
    assertEquals("red", copy.getValue());
    assertEquals("Content-Type", new HeaderPair("Content-Type", "text/plain").getName());
  }
}
