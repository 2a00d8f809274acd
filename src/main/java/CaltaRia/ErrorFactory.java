/*
 * Formats error messages from patterns with numbered arguments and wraps them in ExecException
 * with a code; the other methods are aliases of format, createException and localize.
 */
package CaltaRia;

import java.text.MessageFormat;

/**
 * Builds error texts from MessageFormat patterns ({0}, {1}...) and the ExecException to throw
 * with them. A quote is plain text, as the patterns are written ("doesn't", '{0}'); a pattern
 * without arguments is returned as it is, so an already formatted text is not parsed again.
 * Messages are not translated: message, localize and get return their key.
 */
public class ErrorFactory
{
	public static String format(String pattern, Object[] args)
	{
		// With null or no arguments the pattern comes back unchanged, braces included.
		if (args == null || args.length == 0) {
			return pattern;
		}
		// Doubling each quote makes MessageFormat print it: "doesn't {0}" with "x" gives "doesn't
		// x", and "'{0}'" gives "'x'".
		return MessageFormat.format(pattern.replace("'", "''"), args);
	}

	public static ExecException createException(String code, String pattern, Object... args)
	{
		return new ExecException(code, format(pattern, args));
	}

	public static String localize(String key)
	{
		return key;
	}

	public static ExecException create(String code, String pattern, Object[] args) { return createException(code, pattern, args); }
	public static String create(String pattern, Object[] args) { return format(pattern, args); }
	public static String formatMessage(String pattern, Object[] args) { return format(pattern, args); }
	public static String message(String key) { return localize(key); }
	public static String get(String key) { return localize(key); }
}
