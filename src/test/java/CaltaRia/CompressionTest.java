package CaltaRia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;

class CompressionTest {

  private static byte[] text() {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < 3000; i++) {
      b.append("line ").append(i).append(" of the text\n");
    }
    return b.toString().getBytes(StandardCharsets.US_ASCII);
  }

  @Test
  void gzipFileIsReadByGzip() throws Exception {
    Path file = Files.createTempFile("caltaria", ".gz");
    byte[] data = text();
    GzipArchiveWriter gz = new GzipArchiveWriter(new FileOutputStream(file.toFile()));
    gz.setFileName("lines.txt");
    gz.setComment("made by GzipArchiveWriter");
    gz.flush();
    gz.write(data, 0, 1000);
    gz.flush();
    gz.write(data, 1000, data.length - 1000);
    gz.close();
    Process gzip = new ProcessBuilder("gzip", "-dc", file.toString()).start();
    byte[] out = gzip.getInputStream().readAllBytes();
    assertEquals(0, gzip.waitFor());
    assertArrayEquals(data, out);
    Process list = new ProcessBuilder("gzip", "-lN", file.toString()).start();
    assertTrue(new String(list.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).contains("lines.txt"));
    Files.delete(file);
  }

  private static byte[] deflate(byte[] data) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    CompressedOutputStream deflater = new CompressedOutputStream(out);
    deflater.write(data);
    deflater.close();
    return out.toByteArray();
  }

  @Test
  void deflateInflateRoundTripChecksCrc() throws Exception {
    byte[] data = text();
    byte[] packed = deflate(data);
    assertTrue(packed.length < data.length / 4);
    CRC32 crc = new CRC32();
    crc.update(data);
    DecompressingInputStream in = new DecompressingInputStream(new ByteArrayInputStream(packed), new Decompressor(), 512, (int) crc.getValue(), true);
    assertArrayEquals(data, in.readAllBytes());
    in.close();
    assertEquals(packed.length, in.getPosition());

    DecompressingInputStream bad = new DecompressingInputStream(new ByteArrayInputStream(packed), new Decompressor(), 512, (int) crc.getValue() ^ 1, true);
    bad.readAllBytes();
    ExceptionFormatter e = assertThrows(ExceptionFormatter.class, bad::close);
    assertEquals(127, e.getCode());

    DecompressingInputStream cut = new DecompressingInputStream(new ByteArrayInputStream(Arrays.copyOf(packed, packed.length / 2)));
    assertThrows(ExceptionFormatter.class, cut::readAllBytes);
  }

  @Test
  void x86FilterMatchesXzAndRoundTrips() throws Exception {
    byte[] code = new byte[4096];
    new Random(3).nextBytes(code);
    for (int i = 0; i < code.length - 8; i += 37) {
      code[i] = (byte) 0xE8;
      code[i + 4] = (byte) (i % 2 == 0 ? 0 : 0xFF);
    }
    byte[] ours = code.clone();
    X86BranchFilter filter = new X86BranchFilter();
    int done = filter.filter(ours, ours.length, true);
    assertTrue(done > ours.length - 5);
    byte[] xz = code.clone();
    new org.tukaani.xz.simple.X86(true, 0).code(xz, 0, xz.length);
    assertArrayEquals(Arrays.copyOf(xz, done), Arrays.copyOf(ours, done));
    X86BranchFilter back = new X86BranchFilter();
    back.filter(ours, ours.length, false);
    assertArrayEquals(Arrays.copyOf(code, done), Arrays.copyOf(ours, done));
  }
}
