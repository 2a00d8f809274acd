/*
 * Collects text in a TextBuilder and adds hex dumps, each placed after the current separator.
 */
package CaltaRia;

/**
 * A hex dump of packet bytes, sixteen a line, started on a new line.
 */
class LineBuffer extends TextBuilder
{
	private String separator = "\n";

	public void setSeparator(String separator)
	{
		this.separator = separator;
	}

	public void appendDump(byte[] data)
	{
		// The separator comes first, so with the default newline every dump starts on its own
		// line.
		append(separator);
		appendHex(data, 0, data.length);
	}

	public String getText()
	{
		return build();
	}
}
