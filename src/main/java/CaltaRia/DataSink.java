/*
 * An output target for compressed streams: writeBytes goes to ByteOutput's write, and setOption
 * decides whether closing the sink also closes what lies under it.
 */
package CaltaRia;

import java.io.IOException;

/**
 * A ByteOutput that a compressed stream also writes its own header and trailer bytes to.
 */
abstract class DataSink implements ByteOutput
{
	/** Whether close also closes what the sink writes to. */
	public abstract void setOption(boolean closeUnderlying);

	public void writeBytes(byte[] data, int offset, int length) throws IOException
	{
		write(data, offset, length);
	}

	public abstract void close() throws IOException;
}
