/*
 * Inflates raw deflate data (the Inflater is built with nowrap true) from bytes given through
 * setInput. Any inflate failure, such as corrupt data, becomes a BaseException with code 1016.
 * getRemaining tells how many input bytes are still unconsumed.
 */
package CaltaRia;

import java.util.zip.Inflater;

/**
 * Raw inflate of a zlib stream whose header the caller has checked.
 */
class ZlibDecompressor
{
	private Inflater inflater = new Inflater(true);

	public void setInput(byte[] data, int offset, int length)
	{
		inflater.setInput(data, offset, length);
	}

	public int decompress(byte[] output, int offset, int length)
	{
		try {
			return inflater.inflate(output, offset, length);
		} catch (Exception e) {
			// Keeps the original exception as the cause and adds its message to the text.
			throw new BaseException(e, 1016, "Decompression failed: " + e.getMessage());
		}
	}

	public int getRemaining()
	{
		return inflater.getRemaining();
	}
}
