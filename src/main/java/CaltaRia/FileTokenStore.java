/*
 * Keeps one token as the whole content of a file: load reads it back and save replaces it.
 */
package CaltaRia;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A token kept in a file (UTF-8 text).
 */
public class FileTokenStore implements TokenStore
{
	private File file;

	public FileTokenStore(String path)
	{
		this.file = new File(path);
	}

	public String load() throws IOException
	{
		// A missing path or a folder loads as null instead of failing.
		return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
	}

	public void save(String token) throws IOException
	{
		// Files.write creates the file or truncates it, so the old token is fully replaced; the
		// parent folder must already exist.
		Files.write(file.toPath(), token.getBytes(StandardCharsets.UTF_8));
	}
}
