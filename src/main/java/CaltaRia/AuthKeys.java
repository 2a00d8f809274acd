/*
 * Holds only string constants, all in lowercase.
 */
package CaltaRia;

/**
 * The names restrict reads an auth token by, and the values it hands to the authentication and
 * authorization scripts and reads back from them.
 */
public class AuthKeys
{
	public static final String TOKEN_HEADER = "x-authtoken";
	/**
	 * ALT_TOKEN_HEADER and AUTH_TOKEN share the string "authtoken", one as a header name and the
	 * other as a value key.
	 */
	public static final String ALT_TOKEN_HEADER = "authtoken";
	public static final String LEGACY_TOKEN_HEADER = "x-rsb-authtoken";
	public static final String AUTH_TOKEN = "authtoken";
	public static final String USER = "user";
	public static final String PASSWORD = "password";
	public static final String AUTH_SCHEME = "authscheme";
	public static final String TOKEN_IN_URL = "tokeninurl";
	public static final String FILTER = "filter";
	public static final String METHOD = "method";
	public static final String REQUEST_PATH = "requestpath";
	public static final String RESOURCE = "resource";
	public static final String ALLOWED_USERS = "allowedusers";
	public static final String ALLOWED_ROLES = "allowedroles";
	public static final String AUTHORIZED = "authorized";
	public static final String REDIRECT_URL = "redirecturl";
	public static final String REDIRECT_TARGET = "redirecttarget";
}
