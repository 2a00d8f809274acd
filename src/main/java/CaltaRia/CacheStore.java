/*
 * Renders all rows into a memory buffer through a child context and a ResponseWriter, and only
 * then opens the file that FileSystem resolves and writes the buffer to it.
 */
package CaltaRia;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Writes rows to a cache file, as ResponseWriter writes them; a relative path is in the run's
 * zone, where CacheElement reads it.
 */
public class CacheStore
{
	public static void writeItems(ScriptContext context, Vector rows, String path) throws IOException, ExecException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ScriptContext ctx = context.createChild(null, null, out);
		ResponseWriter writer = new ResponseWriter(null);
		for (int i = 0; i < rows.size(); i++) {
			writer.onResponse(ctx, (ItemNode) rows.get(i));
		}
		// The file is opened after every row is rendered, so a failing row leaves no file behind.
		FileOutputStream file = new FileOutputStream(new FileSystem(context).file(path));
		try {
			out.writeTo(file);
		} finally {
			file.close();
		}
	}
}
