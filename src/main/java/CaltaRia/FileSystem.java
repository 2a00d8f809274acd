/*
 * Resolves every path against the run's zone through file, unless the path is absolute or no zone
 * is set. It then answers existence, type, extension, listings and streams for the resolved file.
 * The context is read again at each call, so a zone set after construction still applies.
 * openInputStream and getFileType only forward to open and getType.
 */
package CaltaRia;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * The files a run reads, resolved against its zone (the application folder); the run's
 * "file.service".
 */
public class FileSystem implements DirectoryService
{
	/**
	 * May be null; file then uses paths as given.
	 */
	private ScriptContext context;

	public FileSystem(ScriptContext context)
	{
		this.context = context;
	}

	File file(String path)
	{
		File f = new File(path);
		// Example: with zone "/app", "data/a.csv" becomes "/app/data/a.csv", while "/tmp/a.csv" is
		// kept as it is.
		if (!f.isAbsolute() && context != null && context.state.zone != null) {
			f = new File(context.state.zone, path);
		}
		return f;
	}

	public boolean exists(String path, String type) throws IOException
	{
		// A null path answers false instead of reaching new File, which would throw.
		return path != null && file(path).exists();
	}

	/** "dir" for a folder, "file" for a file, "" when there is none. */
	public String getType(String path, String type) throws IOException
	{
		File f = file(path);
		// The type argument is not used; a path that is neither a folder nor a file yields "".
		return f.isDirectory() ? "dir" : f.isFile() ? "file" : "";
	}

	/** The extension with its dot (".rsb"), or "". */
	public String getExtension(String path) throws IOException
	{
		int dot = path.lastIndexOf('.');
		// A dot before the last '/' belongs to a folder name: "v1.2/readme" gives "", while
		// "a/b.rsb" gives ".rsb".
		return dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot);
	}

	public InputStream open(String path, String mode, boolean create) throws IOException
	{
		// mode and create are not used; a missing file fails with the FileNotFoundException of
		// FileInputStream.
		return new FileInputStream(file(path));
	}

	public long getLastModified(String path) throws IOException
	{
		File f = file(path);
		// File.lastModified returns 0 for a missing file, and getKey would build a key from that
		// 0, so a missing file is reported as an exception instead.
		if (!f.exists()) {
			throw new java.io.FileNotFoundException(path);
		}
		return f.lastModified();
	}

	public InputStream openInputStream(String path, String mode, boolean create) throws IOException { return open(path, mode, create); }
	public String getFileType(String path, String type) throws IOException { return getType(path, type); }

	public FileEntry[] listFiles(String path, String pattern, String type) throws IOException
	{
		// listFiles returns null for a path that is not a folder or on an I/O error; that becomes
		// an empty array. pattern and type are not used.
		File[] files = file(path).listFiles();
		FileEntry[] entries = new FileEntry[files == null ? 0 : files.length];
		for (int i = 0; i < entries.length; i++) {
			// getPath joins the resolved folder with the child's name, so entries carry the zone
			// prefix whenever one was applied.
			entries[i] = new FileEntry(files[i].getPath());
		}
		return entries;
	}

	/** The content type of the file by its name. */
	public String toPath(String path) throws IOException
	{
		// Returns null when URLConnection does not know the name's extension.
		return URLConnection.guessContentTypeFromName(path);
	}
}
