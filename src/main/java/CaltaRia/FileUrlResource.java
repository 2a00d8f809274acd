package CaltaRia;

/**
 * A "file://" script address, run as a LocalResource.
 */
public class FileUrlResource extends LocalResource
{
	public FileUrlResource(String url) throws ExecException
	{
		super(null, url.substring("file://".length()));
	}
}
