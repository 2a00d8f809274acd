/*
 * Exposes Platform.matches under the name osMatches; everything else is inherited.
 */
package CaltaRia;

/**
 * Platform under another name.
 */
public class SystemUtil extends Platform
{
    public static boolean osMatches(String family, String os) { return matches(family, os); }
}
