/*
 * Adapts a raw JDK Deflater to the Compressor interface and adds a flush that can take several
 * calls. requestFlush switches deflate to SYNC_FLUSH until one call returns less than the buffer
 * it was given, and isFlushComplete reports that moment. finish marks the end of input, after
 * which drainRemaining pulls out the last blocks until isFinished is true.
 */
package CaltaRia;

import java.util.zip.Deflater;

/**
 * Raw deflate (RFC 1951, no zlib header or trailer, as gzip and zip carry their own) through the
 * JDK's Deflater.
 */
class ZlibDeflater implements Compressor
{
	private final Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
	/**
	 * True from requestFlush until a SYNC_FLUSH pass leaves room in the buffer.
	 */
	private boolean flushing = false;

	public void setLevel(int level)
	{
		deflater.setLevel(level);
	}

	@Override
	public int deflate(byte[] buffer, int offset, int length)
	{
		if (!flushing)
			return deflater.deflate(buffer, offset, length);
		int count = deflater.deflate(buffer, offset, length, Deflater.SYNC_FLUSH);
		// A pass that leaves room in the buffer has written everything pending.
		if (count < length)
			flushing = false;
		return count;
	}

	@Override
	public void setInput(byte[] data, int offset, int length)
	{
		deflater.setInput(data, offset, length);
	}

	@Override
	public boolean needsInput()
	{
		return deflater.needsInput();
	}

	@Override
	public void requestFlush()
	{
		flushing = true;
	}

	@Override
	public boolean isFlushComplete()
	{
		return !flushing;
	}

	@Override
	public void finish()
	{
		deflater.finish();
	}

	@Override
	public boolean isFinished()
	{
		return deflater.finished();
	}

	@Override
	public int drainRemaining(byte[] buffer, int offset, int length)
	{
		// Returns 0 once the deflater has finished, so a drain loop ends; before finish it
		// compresses like a plain no-flush pass.
		return deflater.finished() ? 0 : deflater.deflate(buffer, offset, length);
	}
}
