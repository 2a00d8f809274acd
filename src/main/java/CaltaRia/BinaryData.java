/*
 * Holds the given array without copying, and getBytes hands back that same array.
 */
package CaltaRia;

/**
 * A binary value.
 */
class BinaryData
{
	private final byte[] data;

	public BinaryData(byte[] data)
	{
		this.data = data;
	}

	public byte[] getBytes()
	{
		return data;
	}

	public long length()
	{
		return data.length;
	}
}
