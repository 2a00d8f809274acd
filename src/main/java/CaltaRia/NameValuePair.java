/*
 * Parses separator-delimited name=value text into a Vector of pairs, joins pairs back as
 * name="value" text, and finds values by case-insensitive name. parseInto is a two-state scanner:
 * names end at '=' or the separator, and values track double quotes so a quoted separator is kept.
 */
package CaltaRia;

import java.util.Vector;

class NameValuePair {
	private static final int STATE_NAME = 0;
	private static final int STATE_VALUE = 1;

	private String name = "";
	private String value = "";

	/**
	 * Returns data[start,end), optionally skipping whitespace at both ends and then dropping one
	 * leading and one trailing double quote; ' "a b" ' with both flags gives a b.
	 */
	private static String substringTrimmed(char[] data, int start, int end, boolean trim, boolean quotes)
	{
		if (trim) {
			while ((start < data.length) && isSpace(data[start])) {
				start++;
			}
			while ((end > start) && isSpace(data[end - 1])) {
				end--;
			}
		}
		if (quotes) {
			if ((start < end) && (data[start] == '"')) {
				start++;
			}
			if ((start < end) && (data[end - 1] == '"')) {
				end--;
			}
		}
		return new String(data, start, end - start);
	}

	private static boolean isSpace(char c)
	{
		return Character.isWhitespace(c);
	}

	public static Vector parse(String s, char separator) throws ExceptionFormatter {
		Vector pairs = new Vector();
		parseInto(pairs, s, separator);
		return pairs;
	}

	/**
	 * A bare name becomes a pair with an empty value, and an empty segment, like the gap in
	 * "a;;b", gives a pair with an empty name. The given Vector is returned.
	 */
	public static Vector parseInto(Vector pairs, String s, char separator) throws ExceptionFormatter {
		int state = STATE_NAME;
		int pos = 0;
		int start = 0;
		String name = "";
		String value = "";
		boolean inQuotes = false;

		char[] chars = s.toCharArray();

		for (pos = 0; pos < chars.length; pos++)
		{
			char c = chars[pos];

			switch (state)
			{
			default:
				break;

			case STATE_NAME:
				if (c == '=') {
					name = substringTrimmed(chars, start, pos, true, false);
					start = pos + 1;
					state = STATE_VALUE;
				} else if (c == separator) {
					name = substringTrimmed(chars, start, pos, true, false);
					pairs.addElement(new NameValuePair(name, ""));
					start = pos + 1;
				}
				break;

			case STATE_VALUE:
				// Each quote toggles inQuotes, so in a="x;y";b=2 the first separator stays inside
				// the value, which is stored as x;y.
				if (c == '"') {
					inQuotes = !inQuotes;
				} else if ((c == separator) && !inQuotes) {
					value = substringTrimmed(chars, start, pos, true, true);
					pairs.addElement(new NameValuePair(name, value));
					start = pos + 1;
					state = STATE_NAME;
				}
			}

		}

		// pos now equals the length, so the last segment is flushed; a trailing separator adds
		// nothing, e.g. "a=1;" yields one pair.
		if (state == STATE_VALUE) {
			value = substringTrimmed(chars, start, pos, true, true);
			pairs.addElement(new NameValuePair(name, value));
		} else if (pos > start) {
			name = substringTrimmed(chars, start, pos, true, false);
			pairs.addElement(new NameValuePair(name, ""));
		}

		return pairs;
	}

	/**
	 * Entries are separated by ';' with none after the last, and toString quotes every value, so a
	 * pair (a, 1) joins as a="1".
	 */
	public static String join(Vector pairs)
	{
		return joinWith(pairs, ";");
	}

	public static String joinWith(Vector pairs, String separator)
	{
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < pairs.size(); i++) {
			sb.append(((NameValuePair) pairs.elementAt(i)).toString());

			if (i < (pairs.size() - 1)) {
				sb.append(separator);
			}
		}

		return sb.toString();
	}

	/**
	 * The first match wins; an empty string is returned when none matches, so a missing name and
	 * an empty value look alike.
	 */
	public static String findValue(Vector pairs, String name)
	{
		for (int i = 0; i < pairs.size(); i++) {
			NameValuePair pair = (NameValuePair) pairs.elementAt(i);
			if (pair.matchesName(name)) {
				return pair.getValue();
			}
		}
		return "";
	}

	public NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public boolean matchesName(String name) {
		return name.equalsIgnoreCase(this.name);
	}

	@Override
	public String toString()
	{
		return name + "=\"" + value + "\"";
	}
}
