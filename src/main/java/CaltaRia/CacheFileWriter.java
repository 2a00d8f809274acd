package CaltaRia;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes the output of a script on and keeps a copy; commit stores the copy in the cache file
 * (or under the cache key), once the script ran without error.
 */
public class CacheFileWriter extends OutputStream
{
	private OutputStream out;
	private CacheFileInfo info;
	private ScriptContext context;
	private ByteArrayOutputStream copy = new ByteArrayOutputStream();

	public CacheFileWriter(OutputStream out, CacheFileInfo info, ScriptContext context)
	{
		this.out = out;
		this.info = info;
		this.context = context;
	}

	public void write(int b) throws IOException
	{
		copy.write(b);
		if (out != null) {
			out.write(b);
		}
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		copy.write(b, off, len);
		if (out != null) {
			out.write(b, off, len);
		}
	}

	public void flush() throws IOException
	{
		if (out != null) {
			out.flush();
		}
	}

	public void commit() throws IOException
	{
		if (info.path != null) {
			FileOutputStream file = new FileOutputStream(new FileSystem(context).file(info.path));
			try {
				copy.writeTo(file);
			} finally {
				file.close();
			}
		} else {
			Session.getSessionCache().put(info.key, copy.toByteArray());
		}
	}
}
