/*
 * The key constructor leaves path null, which makes CacheFileWriter.commit store the entry under
 * the key; the path constructor sets only path.
 */
package CaltaRia;

/**
 * Where a cache entry goes: a file path, or a key (kept in the session cache) with its age.
 */
public class CacheFileInfo
{
	public String path;
	public String key;
	public int maxAgeMinutes;
	public String priority;
	public String dependency;
	public boolean recurse;

	public CacheFileInfo(String key, int maxAgeMinutes, String priority, String dependency, boolean recurse)
	{
		this.key = key;
		this.maxAgeMinutes = maxAgeMinutes;
		this.priority = priority;
		this.dependency = dependency;
		this.recurse = recurse;
	}

	public CacheFileInfo(String path, ScriptContext context)
	{
		this.path = path;
	}
}
