/*
 * Both fields are read from DefaultSettings once, when the class loads, and they stay public and
 * assignable.
 */
package CaltaRia;

/**
 * The operations restrict asks when its own rules do not let a request in: defaultUrl
 * authenticates a user or token, defaultDatabase authorizes a user for a resource. Empty is off.
 */
public class AuthScripts
{
	public static String defaultUrl = Platform.nullToEmpty(DefaultSettings.get("authentication_script"));
	public static String defaultDatabase = Platform.nullToEmpty(DefaultSettings.get("authorization_script"));
}
