package CaltaRia;

/**
 * Log text with a hex dump of packet bytes, sixteen a line.
 */
class TextBuilder
{
	private StringBuilder text = new StringBuilder();

	public void format(String pattern, Object... args)
	{
		text.append(String.format(pattern, args));
	}

	public void append(String value)
	{
		text.append(value);
	}

	public void appendHex(byte[] data, int offset, int length)
	{
		for (int i = 0; i < length; i++) {
			text.append(Util.toHex(data[offset + i], 1, true)).append(i % 16 == 15 ? "\r\n" : " ");
		}
	}

	public String build()
	{
		return text.toString();
	}
}
