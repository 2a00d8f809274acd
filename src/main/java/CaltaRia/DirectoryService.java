/*
 * A FileService that also returns the entries of a folder, selected by pattern and type.
 */
package CaltaRia;

import java.io.IOException;

/**
 * A file service that also lists a folder.
 */
public interface DirectoryService extends FileService
{
	FileEntry[] listFiles(String path, String pattern, String type) throws IOException;
}
