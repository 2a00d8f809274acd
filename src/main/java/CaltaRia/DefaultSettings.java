/*
 * Looks up a setting by key: a system property named "rsb." plus the key wins, then the built-in
 * table.
 */
package CaltaRia;

import java.util.Hashtable;

/**
 * The built-in settings; a system property "rsb.name" overrides one.
 */
public class DefaultSettings
{
	private static final Hashtable DEFAULTS = new Hashtable();

	static {
		DEFAULTS.put("use_native_java_caller", "false");
		DEFAULTS.put("platform", "Java");
		DEFAULTS.put("parse_querystring_for_post_request", "true");
		DEFAULTS.put("instance_id_url", "http://169.254.169.254/latest/meta-data/instance-id");
	}

	public static String get(String key)
	{
		// For example, -Drsb.platform=Other makes get("platform") return "Other"; a key in neither
		// place gives null.
		String value = System.getProperty("rsb." + key);
		return value != null ? value : (String) DEFAULTS.get(key);
	}
}
