package CaltaRia;

/**
 * One section of a ProtocolMessage: a DER element kept as tag and content.
 */
class HeaderSection extends BinaryValue
{
	public HeaderSection()
	{
		tag = 4;
	}

	public int read(byte[] buf, int index)
	{
		return decode(buf, index);
	}

	public void write(PacketWriter out)
	{
		encode(out);
	}
}
