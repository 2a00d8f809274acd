/*
 * Buffers incoming text and, whenever a complete </item> arrives, parses up to the last one,
 * keeping any partial tail for the next chunk.
 */
package CaltaRia;

import java.util.Vector;

/**
 * Hands the rows of a cache file (the &lt;item&gt; elements that CacheStore writes) to a context
 * piece by piece: the first item is the results node, each one after it a row of the output.
 */
public class ChunkedWriter
{
	private ScriptContext context;
	private StringBuilder text = new StringBuilder();
	private boolean first = true;

	public ChunkedWriter(ScriptContext context)
	{
		this.context = context;
	}

	public void write(String chunk) throws Exception
	{
		text.append(chunk);
		int end = text.lastIndexOf("</item>");
		if (end < 0) {
			return;
		}
		Vector rows = LocalCall.readRows(text.substring(0, end + 7));
		// Seven is the length of "</item>": for "<item>a</item><it", end is 7, 14 characters are
		// parsed and "<it" stays in the buffer.
		text.delete(0, end + 7);
		for (int i = 0; i < rows.size(); i++, first = false) {
			if (first) {
				context.getRootItem().copyFrom((ItemNode) rows.get(i), false);
			} else {
				context.addItem((ItemNode) rows.get(i));
			}
		}
	}
}
