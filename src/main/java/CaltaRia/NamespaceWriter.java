/*
 * declare overwrites prefixDecl each time. Only the URI is XML-escaped; the prefix is used as
 * given.
 */
package CaltaRia;

/**
 * Writes an xmlns declaration for a prefix.
 */
public class NamespaceWriter
{
	public String prefixDecl;

	public void declare(String prefix, String uri)
	{
		prefixDecl = "xmlns:" + prefix + "=\"" + StringUtils.escapeXml(uri) + "\"";
	}
}
