/*
 * Forwards writes and flushes to an OutputStream; complete only flushes, and close closes the
 * stream only while closeUnderlying is true.
 */
package CaltaRia;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A DataSink over an OutputStream.
 */
class StreamSink extends DataSink
{
	private final OutputStream out;
	private boolean closeUnderlying = true;

	public StreamSink(OutputStream out, CompressionOptions options)
	{
		this.out = out;
	}

	@Override
	public void setOption(boolean closeUnderlying)
	{
		// Passing false lets the caller keep using the stream after this sink is closed.
		this.closeUnderlying = closeUnderlying;
	}

	@Override
	public void write(byte[] data, int offset, int length) throws IOException
	{
		out.write(data, offset, length);
	}

	@Override
	public void writeByte(int value) throws IOException
	{
		out.write(value);
	}

	@Override
	public void complete() throws IOException
	{
		out.flush();
	}

	@Override
	public void flush() throws IOException
	{
		out.flush();
	}

	@Override
	public void close() throws IOException
	{
		if (closeUnderlying)
			out.close();
	}
}
