/*
 * Adds host-side details such as URLs, locale and cache key to the database connection fields.
 */
package CaltaRia;

/**
 * The connection and options a host hands to ScriptSession.setConnection.
 */
public class ConnectionHints extends ConnectionParams
{
	public String serverUrl, appUrl, localeName, appName, defaultPath, debugLevel, cacheKey, tempDir;
}
