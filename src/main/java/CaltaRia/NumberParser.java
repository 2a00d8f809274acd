/*
 * Static converters for loosely typed values. A Number converts directly, null gives the default,
 * and anything else is converted through its text.
 */
package CaltaRia;

/**
 * Converts function argument values (numbers, text or null) with a default.
 */
public class NumberParser extends Platform
{
    public static String asString(Object value, String defaultValue)
    {
        return value == null ? defaultValue : value.toString();
    }

    /** Throws NumberFormatException for text that is not a whole number; null gives the default */
    public static int toInt(Object value, int defaultValue)
    {
        // A Number is truncated by intValue, so 3.9 gives 3. Text is trimmed first, so " 42 "
        // gives 42.
        return value instanceof Number ? ((Number) value).intValue() : value == null ? defaultValue : Integer.parseInt(value.toString().trim());
    }

    public static double toDouble(Object value, double defaultValue)
    {
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        // Null or unparsable text leaves the default in d[0], because parseDouble writes the slot
        // only on success.
        double[] d = { defaultValue };
        NumericArgs.parseDouble(asString(value, null), d);
        return d[0];
    }
}
