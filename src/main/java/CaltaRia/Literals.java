/*
 * Supplies SQL NULL as the Java null reference.
 */
package CaltaRia;

/**
 * Constant values.
 */
final class Literals
{
    /** The value of SQL NULL */
    public static Object nullValue()
    {
        return null;
    }
}
