/*
 * Lets a run read files through a service: open a stream, ask a path's type, and get a change key
 * built from the modification time, such as "a.rsb:1700" for a file stamped 1700.
 */
package CaltaRia;

import java.io.IOException;
import java.io.InputStream;

/**
 * File access as a service of the run ("file.service").
 */
public interface FileService
{
	/**
	 * An exception thrown here also fails getKey, which calls it.
	 */
	long getLastModified(String path) throws IOException;
	InputStream openInputStream(String path, String mode, boolean create) throws IOException;
	String getFileType(String path, String type) throws IOException;

	/** A key that changes when the file changes. */
	default String getKey(String path) throws IOException { return path + ":" + getLastModified(path); }
}
