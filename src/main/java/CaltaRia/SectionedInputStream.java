/*
 * Decodes a stream of length-prefixed sections. Each section has a text length line ended by CR
 * LF, that many data bytes, and a trailing CR LF. read() alternates between state 0, which reads
 * the length line, and state 1, which returns data bytes one at a time. A zero length or the end
 * of the source ends the stream. Up to 8192 bytes of each section are read ahead and served first,
 * then single bytes come from the source.
 */
package CaltaRia;

import java.io.IOException;
import java.io.InputStream;

class SectionedInputStream extends InputStream {

	private int state = 0;
	private InputStream in = null;
	private long sectionLength = 0, sectionPos = 0;
	private boolean eof = false;
	private byte[] buffer = null;
	private static final int READ_AHEAD_SIZE = 8192;
	
	public SectionedInputStream(InputStream in) {
		this.in = in;
	}

	private int readRaw() throws IOException {
		// sectionPos indexes the read-ahead buffer, so once it passes the buffer's size, bytes
		// come straight from the source.
		if (buffer == null || sectionPos >= buffer.length) {
			buffer = null;
			return in.read();
		} else {
			return (int)buffer[(int)sectionPos] & 0xFF;
		}
	}
	
	@Override
	public int read() throws IOException {
		if (eof) {
			return -1;
		} else {
			switch (state) {
				// Read the header line
				case 0: {
					String str = "";
					int n = 0;
					while (true) {
						if ((n = readRaw()) == -1) {
							// No more sections.
							return (eof = true) ? -1 : -1;
						} else if (n == '\r') {
							// Read the line feed.
							n = readRaw();
							sectionLength = ByteArrays.toLong(str);
							if (sectionLength == 0) {
								buffer = null;
								return (eof = true) ? -1 : -1;
							} else if (sectionLength < 0) {
								buffer = null;
								throw new IOException("Invalid section length.");
							} else {
								sectionPos = 0;
								buffer = new byte[(int)Math.min(sectionLength, READ_AHEAD_SIZE)];
								n = in.read(buffer);
								if (n <= 0) {
									buffer = null;
								} else if (n != buffer.length) {
									buffer = ByteArrays.subArray(buffer, 0, n);
								}
								state = 1;
								break;
							}
						} else if (n == '\n') {
							// Line feed; ignore
						} else {
							str += (char)n;
						}
					}
				}
				
				// Read the section contents
				case 1: {
					// At the end of a section, two raw bytes are consumed as the separator, and
					// parsing continues with the next length line.
					if (sectionPos >= sectionLength) {
						buffer = null;
						readRaw(); // Carriage return
						readRaw(); // Line feed
						state = 0;
						return read();
					} else {
						int n = readRaw();
						if (n < 0) {
							eof = true;
							return n;
						}
						sectionPos++;
						return n;
					}
				}
			}
			return -1;
		}
	}
	
	@Override
	public void close() throws IOException {
		buffer = null;
		in.close();
	}
	
	@Override
	public int available() throws IOException {
		return eof ? 0 : in.available();
	}
	
}
