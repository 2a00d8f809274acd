/*
 * Takes the boundary from the body's first line and splits the body on it. For each part whose
 * headers carry a form field name, it adds the part's text to input under the qualified name.
 */
package CaltaRia;

/**
 * Reads a multipart/form-data body: each part's form field name and its text into the input.
 */
public class MultipartParser
{
	public void parse(ItemNode type, String body, ItemNode input, ItemNode options) throws ExecException
	{
		int nl = body.indexOf("\r\n");
		if (nl < 0) {
			throw new FeedException("rsb:post", "The multipart body has no boundary line.");
		}
		String boundary = body.substring(0, nl);
		// Pattern.quote keeps boundary characters such as + or . literal. The empty text before
		// the first boundary and the closing -- part have no blank line, so the loop skips them.
		String[] parts = body.split(java.util.regex.Pattern.quote(boundary));
		for (int i = 0; i < parts.length; i++) {
			int head = parts[i].indexOf("\r\n\r\n");
			int at = parts[i].indexOf("name=\"");
			// The name must sit in the headers, before the blank line. A name=" found only in the
			// content does not count.
			if (head < 0 || at < 0 || at > head) {
				continue;
			}
			String name = parts[i].substring(at + 6, parts[i].indexOf('"', at + 6));
			String value = parts[i].substring(head + 4);
			// Strips the CRLF that precedes the next boundary; a part text of "hi\r\n" gives hi.
			if (value.endsWith("\r\n")) {
				value = value.substring(0, value.length() - 2);
			}
			input.addValue(Platform.qualifyName(name), value);
		}
	}
}
