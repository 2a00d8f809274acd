package CaltaRia;

/**
 * A cached module a context loaded before (StringUtil.loadCachedItem).
 */
public class ResourceEntity
{
	public ExecOperation script;
	public String args;
}
