/*
 * Adds no behaviour to ScriptParam, and the constructor hands text and node straight to it.
 */
package CaltaRia;

/**
 * A script value with "[ref]" parts, under the name some keywords use for it (see ScriptParam).
 */
public class CacheAttribute extends ScriptParam
{
	public CacheAttribute(String text, ScriptNode node)
	{
		super(text, node);
	}
}
