/*
 * A single static test that classifies values as numeric.
 */
package CaltaRia;

import java.math.BigDecimal;

/**
 * Number tests.
 */
final class NumberUtil
{
    /** Whether the value is a number, or text that reads as one */
    public static boolean isNumber(Object value)
    {
        if (value instanceof Number)
            return true;
        try
        {
            // Only Strings pass after parsing. Null becomes the text null and fails, and other
            // objects give false even when their text parses.
            new BigDecimal(String.valueOf(value).trim());
            return value instanceof String;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }
}
