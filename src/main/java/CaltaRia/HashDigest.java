package CaltaRia;

/**
 * Collects the bytes of a hash to compare them byte by byte.
 */
class HashDigest extends ByteArrayBuilder
{
	public void append(byte[] data)
	{
		appendAll(data);
	}

	public int length()
	{
		return size();
	}

	public byte byteAt(int index)
	{
		return buf[index];
	}

	public static boolean sameBytes(byte[] first, byte[] second)
	{
		return ByteArrays.areEqual(first, second);
	}
}
