package CaltaRia;

/**
 * NumberParser under another name, with longs.
 */
public class ValueConverter extends NumberParser
{
    public static String toText(Object value, String defaultValue) { return asString(value, defaultValue); }

    public static long toLong(Object value, long defaultValue)
    {
        if (value instanceof Number)
            return ((Number) value).longValue();
        try
        {
            return isBlank(asString(value, null)) ? defaultValue : Long.parseLong(value.toString().trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }
}
