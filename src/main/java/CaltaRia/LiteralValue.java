/*
 * Stores a Java value as its toString text under the given type and locale; null stays null.
 */
package CaltaRia;

import java.util.Locale;

/**
 * The value of a literal, from the Java value of a SqlValue.
 */
class LiteralValue extends Value
{
    public LiteralValue(ValueType type, Object value, Locale locale)
    {
        super(type, value == null ? null : value.toString(), locale);
    }
}
