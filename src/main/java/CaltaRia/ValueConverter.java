/*
 * Static conversions of loosely typed values. toText forwards to asString, while toLong and
 * toDateTime turn numbers, dates and text into a long or a DateTimeValue, using a default where
 * the method allows one.
 */
package CaltaRia;

/**
 * NumberParser under another name, with longs.
 */
public class ValueConverter extends NumberParser
{
    public static String toText(Object value, String defaultValue) { return asString(value, defaultValue); }

    public static long toLong(Object value, long defaultValue)
    {
        // A Number is narrowed with longValue, so 3.7 becomes 3.
        if (value instanceof Number)
            return ((Number) value).longValue();
        try
        {
            return isBlank(asString(value, null)) ? defaultValue : Long.parseLong(value.toString().trim());
        }
        catch (NumberFormatException e)
        {
            // Text that Long.parseLong rejects, such as "12x" or "1.5", gives the default rather
            // than an error.
            return defaultValue;
        }
    }

    /**
     * A date and time of a DateTimeValue, a java.util.Date or text of the form yyyy-MM-dd[
     * HH:mm:ss[.fffffffff]]; text of another form is an error.
     */
    public static DateTimeValue toDateTime(Object value, DateTimeValue defaultValue)
    {
        if (value == null)
            return defaultValue;
        if (value instanceof DateTimeValue)
            return (DateTimeValue) value;
        if (value instanceof java.util.Date)
            return new DateTimeValue(((java.util.Date) value).getTime());
        // Splitting on '-', space, ':', '.' and 'T' accepts both the space and the 'T' separator.
        // Missing parts count as 0, so text with only a date leaves hour, minute and second at 0.
        // A part that is not a number throws NumberFormatException.
        String[] parts = value.toString().trim().split("[- :.T]");
        int[] n = new int[6];
        for (int i = 0; i < 6; i++)
            n[i] = i < parts.length ? Integer.parseInt(parts[i]) : 0;
        // The seventh part is a fraction, padded to nine digits and cut there, so ".5" becomes
        // 500000000 and ".123" becomes 123000000.
        return new DateTimeValue(n[0], n[1], n[2], n[3], n[4], n[5], parts.length > 6 ? Long.parseLong((parts[6] + "00000000").substring(0, 9)) : 0);
    }
}
