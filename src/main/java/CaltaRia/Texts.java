/*
 * Short-named static wrappers over Platform's equalsIgnoreCase, toInt and formatMessage; format
 * wraps its single argument in a one-element array.
 */
package CaltaRia;

/**
 * Platform under another name.
 */
public class Texts extends Platform
{
    public static boolean same(String s1, String s2) { return equalsIgnoreCase(s1, s2); }
    public static int toIntOr(String s, int defaultValue) { return toInt(s, defaultValue); }
    public static String format(String pattern, String arg) { return formatMessage(pattern, new String[] { arg }); }
}
