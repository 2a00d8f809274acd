/*
 * Compresses packets as raw deflate (the Deflater is built with nowrap true, so it writes no zlib
 * header or Adler-32 trailer). Callers feed bytes with setInput and call compress until needsInput
 * is true. finish then sync-flushes whatever output the deflater still buffers. After syncFlush,
 * every later compress call uses SYNC_FLUSH, since nothing here clears the flag.
 */
package CaltaRia;

import java.util.zip.Deflater;

/**
 * Raw deflate with a sync flush after each packet (the zlib header is written by the caller).
 */
class ZlibCompressor
{
	private Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
	private boolean flush = false;

	public void setInput(byte[] data, int offset, int length)
	{
		deflater.setInput(data, offset, length);
	}

	public void syncFlush()
	{
		flush = true;
	}

	public int compress(byte[] output, int offset, int length)
	{
		return deflater.deflate(output, offset, length, flush ? Deflater.SYNC_FLUSH : Deflater.NO_FLUSH);
	}

	public boolean needsInput()
	{
		return deflater.needsInput();
	}

	// what the sync flush still holds
	public int finish(byte[] output, int offset, int length)
	{
		return deflater.deflate(output, offset, length, Deflater.SYNC_FLUSH);
	}
}
