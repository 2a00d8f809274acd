/*
 * Holds one entry of a remote directory listing: its long name, file name, kind, size and time
 * text.
 */
package CaltaRia;

/**
 * One row of a remote directory listing.
 */
public class DirectoryEntry
{
	private String longName;
	private String fileName;
	private boolean directory;
	private boolean symlink;
	private long size;
	private String timeText;

	public DirectoryEntry(String longName, String fileName, boolean directory, boolean symlink, long size, String timeText)
	{
		this.longName = longName;
		this.fileName = fileName;
		this.directory = directory;
		this.symlink = symlink;
		this.size = size;
		this.timeText = timeText;
	}

	// fileType as in SFTP v4 ATTRS: 2 directory, 3 symlink
	public DirectoryEntry(String longName, String fileName, int fileType, int permissions, long size, String timeText)
	{
		// Either the SFTP file type or the file-type bits of the permissions decide the kind;
		// permissions 0x41ED masked with 0xF000 give 0x4000, a directory.
		this(longName, fileName, fileType == 2 || (permissions & 0xF000) == 0x4000, fileType == 3 || (permissions & 0xF000) == 0xA000, size, timeText);
	}

	public String getLongName() { return longName; }
	public String getFileName() { return fileName; }
	public boolean isDirectory() { return directory; }
	public boolean isSymlink() { return symlink; }
	public long getSize() { return size; }
	public String getTimeText() { return timeText; }
}
