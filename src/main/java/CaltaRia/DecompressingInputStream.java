/*
 * Reads compressed bytes from a source stream into an internal buffer, passes them to a
 * Decompressor, and returns the decoded bytes through the InputStream methods.
 * read(byte[],int,int) asks the decoder for output first. It calls fill() for the next raw chunk
 * only when no output comes and the decoder reports that it needs input. An optional CRC is
 * accumulated over the decoded bytes and checked on close(). position counts raw bytes consumed
 * from the source, including those taken by readInt, readTerminator and readFooter, so subclasses
 * can read framing around the compressed data.
 */
package CaltaRia;

import java.io.IOException;
import java.io.InputStream;

public class DecompressingInputStream extends InputStream implements  PositionTracking {

	protected boolean closed;
	protected Decompressor decoder;
	protected byte[] buffer;
	protected int count;
	protected long position = 0;
	protected ChecksumCalculator crc = null;
	/**
	 * Zero disables the check: close() compares against the running CRC only when this is non-zero
	 * and a checksum object exists.
	 */
	int expectedCrc = 0;
	private byte[] singleByte = new byte[1];

	protected boolean closeUnderlying = false;

	public void setCloseUnderlying(boolean closeUnderlying) {
		this.closeUnderlying = closeUnderlying;
	}

	protected InputStream source;

	public DecompressingInputStream(InputStream source) {
		this.source = source;
		this.decoder = new Decompressor();
		this.count = 0;
		// Input chunks are 4096 bytes when no inputSize is given.
		this.buffer = new byte[1024 * 4];

		this.closed = false;
	}

	public DecompressingInputStream(InputStream source, Decompressor decompressor,
			int inputSize) {
		this.source = source;
		this.decoder = decompressor;
		this.count = 0;
		this.buffer = new byte[inputSize];
		this.expectedCrc = 0;

		this.closed = false;
	}

	public DecompressingInputStream(InputStream source, Decompressor decompressor,
			int inputSize, int crc, boolean verifyCrc) {
		this.source = source;
		this.decoder = decompressor;
		this.count = 0;
		this.buffer = new byte[inputSize];
		// Without verifyCrc, crc stays null and expectedCrc stays 0, so close() does no checksum
		// test.
		if (verifyCrc) {
			this.crc = new Crc32Checksum();
			this.expectedCrc = crc;
		}

		this.closed = false;
	}

	@Override
	public int available() throws IOException {
		if (closed) {
			throw new IOException("Input stream was already closed.");
		}

		// Returns 1 instead of a real byte count while decoding is unfinished, so callers can rely
		// only on zero, which means no more data.
		if (decoder.isFinished()) {
			return 0;
		}
		return 1;
	}

	@Override
	public void close() throws IOException {
		if (this.closed) {
			return;
		}

		// The CRC test runs before the closed flag is set, so on a mismatch the stream stays open
		// and the source is not closed.
		if (expectedCrc != 0 && this.crc != null
				&& expectedCrc != this.crc.getValue()) {
			throw new ExceptionFormatter(127,
					"The CRC checksum is incorrect.");
		}
		// onFinish does nothing here; subclasses get this hook only when the decoder reports it
		// has finished.
		if (decoder.isFinished()) {
			onFinish();
		}
		if (closeUnderlying) {
			source.close();
		}

		this.closed = true;
	}
	
	private boolean endReached = false;
	public void markEndReached(boolean b) {
		this.endReached = true;
	}

	protected int fill() throws IOException {
		// count keeps the raw result of the read, so -1 at the end of the source reaches endInput
		// below.
		count = source.read(buffer, 0, buffer.length);

		if (count > 0)
			position += count;
		// Once the end is marked, an exhausted source returns 0 and the decoder is not told that
		// input ended.
		if (endReached && count <= 0) {
			return 0;
		}

		if (count < 0) {
			decoder.endInput();
		} else if (count > -1) {
			decoder.setInput(buffer, 0, count);
		}

		return count;
	}

	@Override
	public int read() throws IOException {
		int read = read(singleByte, 0, 1);
		if (read > 0)
			return singleByte[0] & 0xff;
		else
			return -1;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (this.closed) {
			throw new IOException("Input stream was already closed.");
		} else if (offset < 0 || offset + length > buffer.length) {
			throw new ArrayIndexOutOfBoundsException(
					"Array index out of bounds.");
		} else if (length == 0) {
			return 0;
		}

		while (true) {
			// Decoded bytes go straight into the caller's array, and the CRC is updated over
			// exactly those bytes before they are returned.
			int inflated = decoder.inflate(buffer, offset, length);
			if (this.crc != null) {
				this.crc.update(buffer, offset, inflated);
			}
			if (inflated > 0) {
				return inflated;
			} else if (decoder.isFinished()) {
				return -1;
			} else if (!decoder.needsInput()) {
				throw new ExceptionFormatter(199, "Internal error.");
			}

			try {
				// With empty reads allowed, a marked end with no data returns 0 instead of
				// looping; otherwise the loop retries inflate after each fill.
				if (this.fill() == 0 && this.allowEmptyReads)
					return 0;
			} catch (ExceptionFormatter e) {
				if (inflated > 0) {
					return inflated;
				} else {
					throw e;
				}
			}
		}
	}

	@Override
	public long skip(long n) throws IOException {
		final int bufferSize = 1000;
		int count = 0;
		long originalN = n;
		byte[] b = new byte[bufferSize];
		int read;
		// Reads in chunks of at most 1000 bytes: n = 2500 reads 1000, 1000, then 500 and returns
		// 2500, while an earlier end returns the bytes actually skipped.
		while ((read = read(b, 0, (int) (n > bufferSize ? bufferSize : n))) > 0) {
			n -= read;
			if (n == 0) {
				return originalN;
			}
		}
		return originalN - n;
	}

	@Override
	public long getPosition() {
		return this.position;
	}

	private boolean allowEmptyReads = false;

	public void setAllowEmptyReads(boolean allowEmptyReads) {
		this.allowEmptyReads = allowEmptyReads;
	}

	protected int readInt() throws IOException {
		byte[] toBeDecoded = new byte[4];
		for (int a = 0; a < 4; a++) {
			int ret = this.source.read();
			position++;
			if (ret == -1) {
				throw new IOException("Could not read from underlying input stream.");
			}
			toBeDecoded[a] = (byte) ret;
		}
		return decodeLittleEndian(toBeDecoded, 0, 4);
	}

	protected int decodeLittleEndian(byte[] source, int offset, int length)
			throws IOException {
		int ret = 0;
		// Builds the value from the last byte down, so bytes 01 02 03 04 decode to 0x04030201.
		for (int a = length - 1; a >= 0; a--) {
			ret = (ret << 8) + ((int) source[offset + a] & 0xff);
		}
		return ret;
	}

	protected void onFinish() throws IOException {
		
	}

	protected void readTerminator() throws IOException {
		// Consumes one byte whatever its value; only end of stream counts as an invalid header.
		if (source.read() == -1) {
			throw new ExceptionFormatter(102, "The header is invalid.");
		}

		position += 1;
	}
	
	protected byte[] readFooter(final int length) throws ExceptionFormatter {
		// Take what the decoder still holds, then read the rest from the source
		final byte[] footer = new byte[length];
		final byte[] firstRead = this.decoder.takeRemaining(length);
		System.arraycopy(firstRead, 0, footer, 0, firstRead.length);
		if (firstRead.length < length) {
			try {
				for (int a = firstRead.length; a < length; a++) {
					final int ret = this.source.read();
					position++;
					if (ret == -1) {
						throw new ExceptionFormatter(127, "The footer is truncated or absent.");
					}
					footer[a] = (byte)ret;
				}
			} catch (IOException e) {
				throw new ExceptionFormatter(127, "The footer is truncated or absent.");
			}
		}
		return footer;
	}
	
}
