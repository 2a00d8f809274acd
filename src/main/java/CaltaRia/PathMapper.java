/*
 * Splits a path into stem and extension through Platform.getExtension. A dot before the last slash
 * counts for neither part, so "a.b/c" has extension "" and base "a.b/c".
 */
package CaltaRia;

/**
 * Path parts without the dot: for "a/b.rsd", getBaseName gives "a/b" and getExtension "rsd".
 */
public class PathMapper
{
    public static String getExtension(String path)
    {
        String ext = Platform.getExtension(path);
        return ext.length() > 0 ? ext.substring(1) : ext;
    }

    public static String getBaseName(String path)
    {
        return path.substring(0, path.length() - Platform.getExtension(path).length());
    }
}
