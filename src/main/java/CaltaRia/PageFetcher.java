/*
 * Reads back a list of pages saved earlier. fetch replaces the pages with the Vector stored under
 * path in the context's feed cache, so path must be set first. pageCount and getPage then index
 * into that Vector.
 */
package CaltaRia;

import java.util.Vector;

/**
 * Reads a feed a call saved (call save=... / return=...) back page by page: page 0 is the meta
 * item, then one page per row.
 */
public class PageFetcher
{
	public static final int RETURN_MODE = 1;
	public static final int RETURN_SCOPE = 1;

	public int mode;
	public int scope;
	public String path;
	public boolean cacheEnabled;
	private String contentType;
	private String operation;
	private Vector pages = new Vector();

	public PageFetcher(String contentType, String operation)
	{
		this.contentType = contentType;
		this.operation = operation;
	}

	public void fetch(ScriptContext context) throws ExecException
	{
		Object saved = context.feedCache.get(path);
		if (!(saved instanceof Vector)) {
			// Anything other than a Vector, including a missing entry, fails with a FeedException
			// that names the path.
			throw new FeedException("rsb:call", "No feed is saved at " + path + ".");
		}
		pages = (Vector) saved;
	}

	public int pageCount() { return pages.size(); }
	public ItemNode getPage(int index) { return (ItemNode) pages.get(index); }
}
