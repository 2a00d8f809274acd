/*
 * Inflates raw DEFLATE data in chunks given through setInput. inflate turns an end of input in the
 * middle of the stream into a truncation error once endInput has been called. After isFinished,
 * takeRemaining returns the input bytes that followed the compressed stream.
 */
package CaltaRia;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Raw inflate (RFC 1951) through the JDK's Inflater. The bytes of the last input that follow the
 * compressed data, such as a gzip trailer, can be taken back with takeRemaining.
 */
class Decompressor
{
	/**
	 * true means no zlib header or checksum is expected around the deflate data.
	 */
	private final Inflater inflater = new Inflater(true);
	private byte[] input = new byte[0];
	private int inputEnd = 0;
	private boolean inputEnded = false;

	public void setInput(byte[] data, int offset, int length)
	{
		input = data;
		// Kept so takeRemaining can find where the unread bytes of this input lie in the array.
		inputEnd = offset + length;
		inflater.setInput(data, offset, length);
	}

	/**
	 * The source has no more bytes: inflating further fails unless the compressed data is complete.
	 */
	public void endInput()
	{
		inputEnded = true;
	}

	public int inflate(byte[] buffer, int offset, int length)
	{
		try
		{
			int count = inflater.inflate(buffer, offset, length);
			// No output, no more input coming, the inflater asking for more and the stream not
			// finished together mean the data stopped early.
			if (count == 0 && inputEnded && inflater.needsInput() && !inflater.finished())
				throw new ExceptionFormatter(127, "The compressed data is truncated.");
			return count;
		}
		catch (DataFormatException e)
		{
			throw new ExceptionFormatter(127, "The compressed data is invalid: " + e.getMessage());
		}
	}

	public boolean isFinished()
	{
		return inflater.finished();
	}

	public boolean needsInput()
	{
		return inflater.needsInput();
	}

	/**
	 * Takes up to count of the input bytes that follow the compressed data.
	 */
	public byte[] takeRemaining(int count)
	{
		int n = Math.min(count, inflater.getRemaining());
		// Example: input at offset 0 with length 100 and 8 bytes left gives start 92; count 4
		// copies bytes 92 to 95 and leaves 96 to 99 as input.
		int start = inputEnd - inflater.getRemaining();
		byte[] taken = new byte[n];
		System.arraycopy(input, start, taken, 0, n);
		inflater.setInput(input, start + n, inflater.getRemaining() - n);
		return taken;
	}
}
