/*
 * Pairs a parsed script with its argument text; name and run go straight to the script, which must
 * be set first.
 */
package CaltaRia;

/**
 * A cached module a context loaded before (StringUtil.loadCachedItem).
 */
public class ResourceEntity implements Template
{
	public ExecOperation script;
	public String args;

	public String getName() { return script.getName(); }
	public void run(ScriptContext context) throws ExecException { script.run(context); }
}
