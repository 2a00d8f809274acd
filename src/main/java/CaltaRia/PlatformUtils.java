/*
 * Adds one more name for Platform.getOsName to the inherited helpers.
 */
package CaltaRia;

/**
 * Platform under another name.
 */
public class PlatformUtils extends Platform
{
    public static String getOperatingSystemName() { return getOsName(); }
}
