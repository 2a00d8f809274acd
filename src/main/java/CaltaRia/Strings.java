/*
 * Holds the dot that joins the parts of a qualified SQL name.
 */
package CaltaRia;

/**
 * Separators used in SQL names.
 */
final class Strings
{
    public static final String DOT = ".";
}
