package CaltaRia;

import java.io.IOException;

/**
 * Builds only the opening connector and operation tags. The caller writes the rest of the
 * document.
 */
public class ConnectorXml {
	/**
	 * These static fields are overwritten on every call and shared by all callers.
	 */
	private static ConnectionManager connectionManager;
    private static ConnectorSource connectorSource;

	public static String buildConnectorHeader(ScriptContext ctx, String providerName) throws IOException, FeedException
	{
		String result = "";
		
		connectionManager = (ConnectionManager) ctx.getConnectionManager();
        connectorSource = (ConnectorSource)connectionManager.getProvider(providerName);
		ConnectorInfo info = connectorSource.getInfo(providerName);
		
		result += "<rsb:connector xmlns:rsb=\"http://www.rssbus.com/ns?RsbOps/v2/\"";
		// Each attribute value passes through escapeXml. Only url is checked for null first.
		result += " company=\"" + ScriptUtils.escapeXml(info.company) + "\"";
		result += " configuration=\"" + ScriptUtils.escapeXml(info.configuration) + "\"";
		result += " copyright=\"" + ScriptUtils.escapeXml(info.copyright) + "\"";
		result += " description=\"" + ScriptUtils.escapeXml(info.description) + "\"";
		result += " product=\"" + ScriptUtils.escapeXml(info.product) + "\"";
		result += " title=\"" + ScriptUtils.escapeXml(info.title) + "\"";
		result += " version=\"" + ScriptUtils.escapeXml(info.version) + "\"";
		result += " platforms=\"" + ScriptUtils.escapeXml(info.platforms) + "\"";
		
		// When a backslash appears after the first character, only the file name is kept. For
		// example, "C:\lib\x.jar" gives jar "x.jar" and library "x.dll".
		if(info.jarPath.indexOf("\\") > 0) {
			result += " jar=\"" + ScriptUtils.escapeXml(info.jarPath.substring(info.jarPath.lastIndexOf("\\") + 1)) + "\"";
			// The library attribute is written only when platforms contains "NET",
			// case-sensitively. jarPath must then contain ".jar" for the substring to succeed.
			if((info.platforms != null) && (info.platforms.indexOf("NET") >= 0)) {
				result += " library=\"" + ScriptUtils.escapeXml(info.jarPath.substring(info.jarPath.lastIndexOf("\\") + 1, info.jarPath.lastIndexOf(".jar")) + ".dll") + "\"";
			}
		} else {
			result += " jar=\"" + ScriptUtils.escapeXml(info.jarPath) + "\"";
			if((info.platforms != null) && (info.platforms.indexOf("NET") >= 0)) {
				result += " library=\"" + ScriptUtils.escapeXml(info.jarPath.substring(0, info.jarPath.lastIndexOf(".jar")) + ".dll") + "\"";
			}
		}
		
		result += " keywords=\"" + ScriptUtils.escapeXml(info.keywords) + "\"";
		result += " url=\"" + ( info.url == null ? "" : ScriptUtils.escapeXml(info.url) ) + "\"";
		result += ">\n";		
		
		return result;
	}
	
	public static String buildOperationHeader(String name, String shortName, String modName)
	{
		String result = "";
		
		result += "<rsb:operation";
		result += " name=\"" + ScriptUtils.escapeXml(name) + "\"";
		result += " shortname=\"" + ScriptUtils.escapeXml(shortName) + "\"";
		// The modname is lowercased after escaping.
		result += " modname=\"" + ScriptUtils.escapeXml(modName).toLowerCase() + "\"";
		result += ">\n";
		
		return result;
	}
}
