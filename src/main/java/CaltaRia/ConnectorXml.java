/*
 * Builds the opening XML tags of connector and operation descriptions as strings. The connector
 * header reads a provider's info through the script context's connection manager and writes each
 * field as an escaped attribute. The operation header writes a name, a short name and a lowercased
 * module name. Both return a start tag that is left open and ends in a newline, so the caller must
 * append the body and the closing tag.
 */
package CaltaRia;

import java.io.IOException;

public class ConnectorXml {
	/**
	 * These static fields are shared by all callers; header building uses local values instead.
	 */
	private static ConnectionManager connectionManager;
    private static ConnectorSource connectorSource;

	public static String buildConnectorHeader(ScriptContext ctx, String providerName) throws IOException, FeedException
	{
		String result = "";
		
		ConnectionManager manager = ctx.getConnectionManager();
        // The provider registered under providerName must be a ConnectorSource, or the cast fails.
        // The same name is then used to fetch its info.
        ConnectorSource source = (ConnectorSource)manager.getProvider(providerName);
		ConnectorInfo info = source.getInfo(providerName);
		
		result += "<rsb:connector xmlns:rsb=\"http://www.rssbus.com/ns?RsbOps/v2/\"";
		result += " company=\"" + StringUtil.escapeXml(info.company) + "\"";
		result += " configuration=\"" + StringUtil.escapeXml(info.configuration) + "\"";
		result += " copyright=\"" + StringUtil.escapeXml(info.copyright) + "\"";
		result += " description=\"" + StringUtil.escapeXml(info.description) + "\"";
		result += " product=\"" + StringUtil.escapeXml(info.product) + "\"";
		result += " title=\"" + StringUtil.escapeXml(info.title) + "\"";
		result += " version=\"" + StringUtil.escapeXml(info.version) + "\"";
		result += " platforms=\"" + StringUtil.escapeXml(info.platforms) + "\"";
		
		// A backslash after the first character marks a Windows-style path, and only the file name
		// after the last backslash is written. For C:\lib\conn.jar, jar is conn.jar and, when
		// platforms mentions NET, library is conn.dll.
		if(info.jarPath.indexOf("\\") > 0) {
			result += " jar=\"" + StringUtil.escapeXml(info.jarPath.substring(info.jarPath.lastIndexOf("\\") + 1)) + "\"";
			if((info.platforms != null) && (info.platforms.indexOf("NET") >= 0)) {
				result += " library=\"" + StringUtil.escapeXml(info.jarPath.substring(info.jarPath.lastIndexOf("\\") + 1, info.jarPath.lastIndexOf(".jar")) + ".dll") + "\"";
			}
		} else {
			result += " jar=\"" + StringUtil.escapeXml(info.jarPath) + "\"";
			if((info.platforms != null) && (info.platforms.indexOf("NET") >= 0)) {
				// The .jar ending is swapped for .dll, so jarPath must contain .jar whenever
				// platforms mentions NET.
				result += " library=\"" + StringUtil.escapeXml(info.jarPath.substring(0, info.jarPath.lastIndexOf(".jar")) + ".dll") + "\"";
			}
		}
		
		result += " keywords=\"" + StringUtil.escapeXml(info.keywords) + "\"";
		// Only url is checked for null here; a null url gives an empty attribute.
		result += " url=\"" + ( info.url == null ? "" : StringUtil.escapeXml(info.url) ) + "\"";
		result += ">\n";		
		
		return result;
	}
	
	public static String buildOperationHeader(String name, String shortName, String modName)
	{
		String result = "";
		
		result += "<rsb:operation";
		result += " name=\"" + StringUtil.escapeXml(name) + "\"";
		result += " shortname=\"" + StringUtil.escapeXml(shortName) + "\"";
		result += " modname=\"" + StringUtil.escapeXml(modName).toLowerCase() + "\"";
		result += ">\n";
		
		return result;
	}
}
