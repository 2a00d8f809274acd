/*
 * Lets a connector report its ConnectorInfo for a given name.
 */
package CaltaRia;

/**
 * A connector that can describe itself.
 */
public interface ConnectorSource
{
	ConnectorInfo getInfo(String name) throws FeedException;
}
