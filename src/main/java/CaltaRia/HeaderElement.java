package CaltaRia;

/**
 * One part of an EncodedElement: a DER element kept as tag and content (an OCTET STRING until
 * decoded).
 */
class HeaderElement extends BinaryValue
{
	public HeaderElement()
	{
		tag = 4;
	}

	public void write(ByteWriter out)
	{
		out.write(Encoder.tagged(tag, content));
	}
}
