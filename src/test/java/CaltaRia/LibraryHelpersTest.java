/*
 * Unit tests for small library helpers: ChaCha20Cipher, checked against a published test vector
 * with both nonce lengths; SectionedInputStream; NameValuePair header parameters;
 * PropertyEditorBase; path joining; SqlError constants; SimpleDate; and StringUtils. Each test
 * works on its own inputs and shares no state with the others.
 */
package CaltaRia;

import static org.junit.jupiter.api.Assertions.*;

import java.beans.PropertyChangeEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class LibraryHelpersTest {

  /**
   * Reads two hex digits per byte; a trailing odd digit is ignored because the length is halved.
   */
  private static byte[] hex(String s) {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    }
    return b;
  }

  @Test
  void chaCha20MatchesRfc8439InBothNonceForms() throws Exception {
    // RFC 8439 section 2.4.2: key 00..1f, nonce 000000000000004a00000000, counter 1.
    byte[] key = new byte[32];
    for (int i = 0; i < 32; i++) {
      key[i] = (byte) i;
    }
    String text = "Ladies and Gentlemen of the class of '99: If I could offer you only one tip for the future, sunscreen would be it.";
    byte[] expected = hex("6e2e359a2568f98041ba0728dd0d6981e97e7aec1d4360c20a27afccfd9fae0b"
        + "f91b65c5524733ab8f593dabcd62b3571639d624e65152ab8f530c359f0861d8"
        + "07ca0dbf500d6a6156a38e088a22b65e52bc514d16ccf806818ce91ab7793736"
        + "5af90bbf74a35be6b40b8eedf2785e42874d");
    byte[] plain = text.getBytes(StandardCharsets.US_ASCII);
    ChaCha20Cipher cipher = new ChaCha20Cipher();
    cipher.init(key, hex("000000000000004a00000000"), 1);
    // The split at 50 falls inside the first 64-byte block, so the result matches only if the
    // keystream position carries over between encryptUpdate calls. Both calls encrypt the arrays
    // in place, which is why head and tail are copied into sealed afterwards.
    byte[] head = Arrays.copyOf(plain, 50);
    byte[] tail = Arrays.copyOfRange(plain, 50, plain.length);
    cipher.encryptUpdate(head);
    cipher.encryptUpdate(tail);
    byte[] sealed = new byte[plain.length];
    System.arraycopy(head, 0, sealed, 0, 50);
    System.arraycopy(tail, 0, sealed, 50, tail.length);
    assertArrayEquals(expected, sealed);
    // The 8-byte form takes a 64-bit block counter in words 12 and 13, low half first.
    ChaCha20Cipher djb = new ChaCha20Cipher();
    djb.init(key, hex("0000004a00000000"), 1);
    djb.decryptUpdate(sealed);
    assertEquals(text, new String(sealed, StandardCharsets.US_ASCII));
  }

  @Test
  void sectionedStreamDecodesHexSizedSections() throws Exception {
    // 0x2010 is 8208 bytes. Section sizes are written in hex, ";ext" after a size is skipped, and
    // a size of 0 ends the stream, so the body is 5 + 8208 bytes.
    byte[] big = new byte[0x2010];
    Arrays.fill(big, (byte) 'x');
    ByteArrayOutputStream wire = new ByteArrayOutputStream();
    wire.write("5\r\nhello\r\n2010;ext\r\n".getBytes(StandardCharsets.US_ASCII));
    wire.write(big);
    wire.write("\r\n0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
    InputStream in = new SectionedInputStream(new ByteArrayInputStream(wire.toByteArray()));
    byte[] body = in.readAllBytes();
    assertEquals(5 + big.length, body.length);
    assertEquals("hello", new String(body, 0, 5, StandardCharsets.US_ASCII));
    assertEquals('x', body[body.length - 1]);
  }

  @Test
  void headerParametersParseFindAndJoin() throws Exception {
    // The quoted value keeps its ';', the lookup by "B" finds b regardless of case, c without a
    // value gets "", and join quotes every value and separates the pairs with ';' and no spaces.
    Vector pairs = NameValuePair.parse("a=1; b=\"x;y\"; c", ';');
    assertEquals("x;y", NameValuePair.findValue(pairs, "B"));
    assertEquals("a=\"1\";b=\"x;y\";c=\"\"", NameValuePair.join(pairs));
  }

  @Test
  void propertyEditorTakesTextAndNotifiesForItsSource() {
    Object bean = new Object();
    // The anonymous subclass passes bean in, and the change event reports bean as its source, not
    // the editor.
    PropertyEditorBase editor = new PropertyEditorBase(bean) {};
    List<PropertyChangeEvent> events = new ArrayList<>();
    editor.addPropertyChangeListener(events::add);
    editor.setAsText("abc");
    assertEquals("abc", editor.getValue());
    assertEquals("\"abc\"", editor.getJavaInitializationString());
    assertEquals(1, events.size());
    assertSame(bean, events.get(0).getSource());
    editor.setValue(5);
    // Once the value is the Integer 5, setAsText throws IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> editor.setAsText("6"));
  }

  @Test
  void pathCombineAndMySqlErrorConstants() {
    // Two paths are joined with a backslash, and a second path that starts with '/' is returned
    // unchanged.
    assertEquals("C:\\data\\x.txt", StringHelper.combine("C:\\data", "x.txt"));
    assertEquals("/etc/x", StringHelper.combine("C:\\data", "/etc/x"));
    // withMessage returns a copy that carries the message; the constant keeps an empty message,
    // with code 1045 and state 28000.
    SqlError denied = SqlError.ACCESS_DENIED.withMessage("Access denied for user 'sa'");
    assertEquals(1045, denied.getCode());
    assertEquals("28000", denied.getSqlState());
    assertEquals("Access denied for user 'sa'", denied.getMessage());
    assertEquals("", SqlError.ACCESS_DENIED.getMessage());
  }

  @Test
  void simpleDateAndStringUtils2() throws Exception {
    // The month is counted from 1, so February is 2, and 29 February 2023 is rejected.
    SimpleDate date = SimpleDate.parseWithFormat("2024-02-29 13:05:09", SimpleDate.DATETIME_FORMAT);
    assertEquals(2, date.getMonth());
    assertEquals("2024-02-29 13:05:09", date.toDateTimeString());
    assertThrows(Exception.class, () -> SimpleDate.parseWithFormat("2023-02-29", SimpleDate.DATE_FORMAT));
    assertEquals("w6k=", StringUtils.base64EncodeUtf8("\u00e9"));
    assertEquals("a&lt;b &amp; &quot;c&quot;", StringUtils.escapeXml("a<b & \"c\""));
    assertTrue(StringUtils.parseBooleanValue(" Yes", false));
    // The shorter array repeats: 2^1=3, 3^2=1, 4^1=5.
    assertArrayEquals(new byte[] {3, 1, 5}, StringUtils.xorBytes(new byte[] {2, 3, 4}, new byte[] {1, 2}));
  }
}
