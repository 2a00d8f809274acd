/*
 * Treats the content bytes as a big-endian two's-complement BigInteger when reading and writing.
 */
package CaltaRia;

/**
 * An INTEGER of any size (tag 2), kept as its content bytes.
 */
class AsnField extends BinaryValue
{
	public AsnField()
	{
		tag = 2;
	}

	public java.math.BigInteger getValue()
	{
		return new java.math.BigInteger(content);
	}

	public void setValue(java.math.BigInteger value)
	{
		// For example, 255 becomes {0x00, 0xFF}, two bytes long, because the leading zero keeps
		// the value positive.
		content = value.toByteArray();
		contentLength = content.length;
	}
}
