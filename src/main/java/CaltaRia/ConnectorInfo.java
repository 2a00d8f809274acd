/*
 * A plain holder for a connector's self-description, with one public string for each field.
 */
package CaltaRia;

/**
 * What a connector (provider) says of itself.
 */
public class ConnectorInfo
{
	public String company, configuration, copyright, description, product, title, version, platforms, jarPath, keywords, url;
}
