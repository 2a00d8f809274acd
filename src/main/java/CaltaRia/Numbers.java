/*
 * Wraps one Format so that a slice of text is parsed strictly, with the whole slice consumed, and
 * values are formatted back. setLenient affects date formats only.
 */
package CaltaRia;

import java.text.DateFormat;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Reads and writes numbers or dates with one java.text.Format, such as a DecimalFormat or a
 * SimpleDateFormat.
 */
class Numbers
{
	/** Reads the numbers of metadata rows */
	public static final TypeMapper parser = new TypeMapper();

	private final Format format;

	public Numbers(Format format)
	{
		this.format = format;
	}

	/**
	 * Lenient date parsing accepts out-of-range fields, such as month 13, by rolling them over.
	 */
	public void setLenient(boolean lenient)
	{
		// Other kinds of Format are left unchanged.
		if (format instanceof DateFormat)
			((DateFormat) format).setLenient(lenient);
	}

	/**
	 * Parses the length characters of s from start; all of them must be used.
	 */
	public Object parse(String s, int start, int length) throws ExecException
	{
		// Checks the bounds first, so a range past the end gives an ExecException naming the text
		// and the span.
		if (s == null || start < 0 || start + length > s.length())
			throw new ExecException("Numbers", "The text \"" + s + "\" has no characters " + start + " to " + (start + length) + ".");
		String slice = s.substring(start, start + length);
		ParsePosition position = new ParsePosition(0);
		Object value = format.parseObject(slice, position);
		// parseObject stops at the first character it cannot use, and the index check rejects any
		// text left over. With a DecimalFormat, "12ab" parses 12 but stops at 2 of 4 characters
		// and is refused.
		if (value == null || position.getIndex() != slice.length())
			throw new ExecException("Numbers", "\"" + slice + "\" does not match the format.");
		return value;
	}

	public String format(Object value)
	{
		return format.format(value);
	}
}
