/*
 * An output sink that takes array ranges or single bytes. Every call may fail with IOException,
 * which callers must handle.
 */
package CaltaRia;

import java.io.IOException;

/**
 * Where compressed bytes go.
 */
interface ByteOutput
{
	void write(byte[] data, int offset, int length) throws IOException;

	void writeByte(int value) throws IOException;

	/** Marks the end of a flushed or finished section: what was written is passed on. */
	void complete() throws IOException;

	void flush() throws IOException;
}
