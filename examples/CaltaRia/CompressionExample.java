/*
 * Round-trips a file through gzip and back. The whole input is read into memory and written with
 * GzipArchiveWriter under the input's own file name. The .gz is then reopened and its header
 * skipped by hand to reach the raw deflate data, which goes to DecompressingInputStream without
 * the 8-byte trailer, along with the CRC-32 stored there. The last count printed should equal the
 * first.
 */
package CaltaRia;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Gzips a file: `gzip -dc` reads the result. Then inflates the deflate stream of the .gz again
 * with its CRC checked, and says how many bytes came back.
 * Run: mvn -B -q test-compile exec:java -Dexec.mainClass=CaltaRia.CompressionExample -Dexec.classpathScope=test -Dexec.args="pom.xml /tmp/pom.xml.gz"
 */
public class CompressionExample
{
	public static void main(String[] args) throws Exception
	{
		byte[] data;
		try (InputStream in = new FileInputStream(args[0]))
		{
			data = in.readAllBytes();
		}
		GzipArchiveWriter gz = new GzipArchiveWriter(new FileOutputStream(args[1]));
		gz.setFileName(new java.io.File(args[0]).getName());
		gz.write(data, 0, data.length);
		// Closing comes before the file is read back, because the trailer the CRC is taken from
		// sits at the end of the stream.
		gz.close();

		// The deflate data starts after the 10-byte header and the zero-ended file name; the
		// trailer holds the CRC-32 and the size, little-endian.
		byte[] file = new FileInputStream(args[1]).readAllBytes();
		int start = 10;
		// The skip expects a file name in the header, which setFileName above ensures; the loop
		// stops on its zero byte and the next line steps past it.
		while (file[start] != 0)
			start++;
		start++;
		// Example: trailer bytes 78 56 34 12 give crc 0x12345678.
		int crc = (file[file.length - 8] & 0xff) | (file[file.length - 7] & 0xff) << 8 | (file[file.length - 6] & 0xff) << 16 | (file[file.length - 5] & 0xff) << 24;
		// The length file.length - start - 8 stops the input just before the trailer.
		DecompressingInputStream inflater = new DecompressingInputStream(new java.io.ByteArrayInputStream(file, start, file.length - start - 8), new Decompressor(), 4096, crc, true);
		byte[] back = inflater.readAllBytes();
		inflater.close();
		System.out.println(data.length + " bytes -> " + file.length + " bytes gzip -> " + back.length + " bytes, CRC " + Integer.toHexString(crc) + " checked");
	}
}
