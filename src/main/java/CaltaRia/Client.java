/*
 * Lets callers ask the held client for its server URL.
 */
package CaltaRia;

/**
 * The engine client a session holds.
 */
public interface Client
{
	String getServerUrl();
}
