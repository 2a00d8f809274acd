/*
 * Opens a file for reading through TransferState.openInput, passing size and skip on unchanged.
 */
package CaltaRia;

import java.io.InputStream;

class LocalFileUtil
{
	public static InputStream openInputStream(String path, long[] size, long skip)
	{
		return TransferState.openInput(path, size, skip);
	}
}
