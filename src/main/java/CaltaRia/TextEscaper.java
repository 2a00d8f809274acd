/*
 * Escapes text for a JSON string literal; escape builds a new string, while escapeTo appends to a
 * caller's buffer.
 */
package CaltaRia;

/**
 * JSON string escaping (the OData JSON writers): quotes, backslashes and control characters.
 */
public class TextEscaper
{
	public static String escape(String s)
	{
		if (s == null) {
			// A null string stays null; escapeTo appends nothing for it.
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		escapeTo(s, sb);
		return sb.toString();
	}

	public static void escapeTo(String s, StringBuffer sb)
	{
		for (int i = 0; s != null && i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					// Other characters below 0x20 become backslash, u and four lowercase hex
					// digits, so char 31 gives 001f.
					if (ch < 0x20) {
						sb.append(String.format("\\u%04x", (int) ch));
					} else {
						sb.append(ch);
					}
			}
		}
	}
}
