/*
 * Holds the name of the user that a request was let in as.
 */
package CaltaRia;

/**
 * The user a request is authorized as, once a restrict keyword let it in.
 */
public class SessionEntry
{
	public String user;
}
