/*
 * Carries the path of one item of a folder listing, as FileSystem.listFiles builds it.
 */
package CaltaRia;

/**
 * One entry of a folder listing.
 */
public class FileEntry
{
	public String path;

	public FileEntry(String path)
	{
		this.path = path;
	}
}
