/*
 * Builds table header bytes in the layout described at `header` and checks that TableHeader.read
 * fills each field. A format 2 header with extra field and checksum is read first, then a format 1
 * header without either, whose missing fields must stay 0.
 */
package CaltaRia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class TableHeaderTest {

  // type (length of what follows), item count, name table and items each with a short length,
  // extra (not in format 1), reserved, size, mode, attribute block with a short length, checksum;
  // a short is one byte (ByteInput.readShort).
  private static byte[] header(int format, boolean checksum) {
    // The largest header is 34 bytes, so 64 is enough room.
    ByteBuffer b = ByteBuffer.allocate(64);
    // The type is written as 0 and patched at the end with the number of bytes after it.
    b.putInt(0).put((byte) 2);
    // Name table of length 3 holding 'a', 0, 'b'.
    b.put((byte) 3).put(new byte[] {'a', 0, 'b'});
    // First item: length 1, byte 7; the second, length 2, follows.
    b.put((byte) 1).put((byte) 7);
    b.put((byte) 2).put(new byte[] {8, 9});
    if (format != 1) b.putInt(11);
    b.putInt(12).putInt(13).put((byte) 14);
    b.put((byte) 2).put(new byte[] {15, 16});
    if (checksum) b.putInt(0x0A0B0C0D);
    // Full header: 4+1+4+2+3+4+8+1+3+4 = 34 bytes, so type 30; format 1 without checksum is 26
    // bytes, type 22.
    b.putInt(0, b.position() - 4);
    byte[] bytes = new byte[b.position()];
    b.rewind();
    b.get(bytes);
    return bytes;
  }

  @Test
  void readsAHeaderWithAndWithoutExtraAndChecksum() {
    TableHeader h = new TableHeader();
    byte[] full = header(2, true);
    // The format is passed to `read` separately from the bytes; it decides whether the 4-byte
    // extra field is read.
    h.read(2, new ByteInput(full));
    assertEquals(full.length - 4, h.type);
    assertEquals(2, h.itemCount);
    assertArrayEquals(new byte[] {'a', 0, 'b'}, h.nameTable.data);
    assertEquals(2, h.items.size());
    assertArrayEquals(new byte[] {8, 9}, ((TableItem) h.items.get(1)).data);
    assertEquals(11, h.extra);
    assertEquals(12, h.reserved1);
    assertEquals(13, h.size);
    assertEquals(14, h.mode);
    assertArrayEquals(new byte[] {15, 16}, h.attributes.data);
    assertEquals(0x0A0B0C0D, h.checksum);

    TableHeader plain = new TableHeader();
    // Without extra and checksum, those two fields stay 0 while reserved1 still gets 12, showing
    // the following fields were not shifted.
    plain.read(1, new ByteInput(header(1, false)));
    assertEquals(0, plain.extra);
    assertEquals(12, plain.reserved1);
    assertEquals(0, plain.checksum);
  }
}
