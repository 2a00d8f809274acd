/*
 * Stores a ValueType, its text and an optional Locale without checking them against each other.
 * The accessors return the text, with defaults when it is missing, and toSqlText is the only
 * method that uses the locale.
 */
package CaltaRia;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * A typed value as text; a number's text may be written in a locale's conventions.
 */
class Value
{
    private final ValueType type;
    private final String text;
    private final Locale locale;

    public Value(ValueType type, String text)
    {
        this(type, text, null);
    }

    public Value(ValueType type, String text, Locale locale)
    {
        this.type = type;
        this.text = text;
        this.locale = locale;
    }

    public static Value nullValue()
    {
        return new Value(ValueType.NULL, null);
    }

    public ValueType getType()
    {
        return type;
    }

    /**
     * Returns the stored text whatever the type, never a converted object.
     */
    public Object getRawValue()
    {
        return text;
    }

    /** The text, or the default when there is none */
    public String asText(String defaultValue)
    {
        return text == null ? defaultValue : text;
    }

    /** Whether the text is true or 1; the default when there is no text */
    public boolean asBoolean(boolean defaultValue)
    {
        // Only "true" in any case and "1" count as true, so "yes" and "0" give false; the default
        // applies only when there is no text at all.
        return text == null ? defaultValue : text.equalsIgnoreCase("true") || text.equals("1");
    }

    /** The text as SQL writes it: a number in a locale's conventions in plain digits and a point */
    public String toSqlText()
    {
        // Text of any type but NUMBER, and numbers without a locale, are returned as stored.
        if (type != ValueType.NUMBER || locale == null || text == null)
            return text;
        // setParseBigDecimal makes parse return a BigDecimal, which the cast below relies on; with
        // Locale.GERMAN, "1.234,5" becomes "1234.5".
        DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance(locale);
        format.setParseBigDecimal(true);
        ParsePosition position = new ParsePosition(0);
        Number number = format.parse(text, position);
        // The parse must consume the whole text. A failed parse gives null and a partial one
        // ("12abc") stops early, and both return the original text.
        return number == null || position.getIndex() != text.length() ? text : ((BigDecimal) number).toPlainString();
    }
}
