/*
 * Holds a dialect's identifier and parameter patterns and writes names through them. quote fills
 * the identifier pattern with String.format, parameter fills the parameter pattern with
 * MessageFormat, and getQuotes splits the identifier pattern around its "%s".
 */
package CaltaRia;

import java.text.MessageFormat;

/**
 * How identifiers and parameters are written: a format for each (identifier "%s" in its quotes,
 * parameter {0} in its marker), and the dialect's switches.
 */
class FormatSpec
{
    private final String identifierFormat;
    private final String parameterFormat;
    private final boolean[] switches;

    public FormatSpec(String identifierFormat, String parameterFormat, boolean... switches)
    {
        this.identifierFormat = identifierFormat;
        this.parameterFormat = parameterFormat;
        this.switches = switches;
    }

    /** The opening and closing quote of identifiers */
    public String[] getQuotes()
    {
        // Example: "[%s]" puts at at 1, so the quotes are "[" and "]". The pattern must contain
        // "%s", or substring fails on index -1.
        int at = identifierFormat.indexOf("%s");
        return new String[] { identifierFormat.substring(0, at), identifierFormat.substring(at + 2) };
    }

    /** The marker of the named parameter */
    public String parameter(String name)
    {
        // With "@{0}" and "id" this gives "@id"; MessageFormat treats single quotes in the pattern
        // as escapes.
        return MessageFormat.format(parameterFormat, name);
    }

    public String quote(String identifier)
    {
        // With "\"%s\"" and "Order" this gives "\"Order\"".
        return String.format(identifierFormat, identifier);
    }
}
