/*
 * Helpers for SqlMath arguments. The parse methods report success through a boolean and write
 * their value into a one-slot array. The invalid methods always throw, and round and truncate work
 * in decimal.
 */
package CaltaRia;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Numeric arguments of the SqlMath functions.
 */
public class NumericArgs
{
    /**
     * Writes the number into result[0]; false, with result untouched, for null or bad text.
     */
    public static boolean parseDouble(String text, double[] result)
    {
        try
        {
            if (text == null)
                return false;
            // Double.parseDouble also accepts forms such as 1e3, NaN and Infinity.
            result[0] = Double.parseDouble(text.trim());
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }
    /** Writes the integer into result[0]; false, with result untouched, for null or bad text. */
    public static boolean parseInt(String text, int[] result)
    {
        try
        {
            if (text == null)
                return false;
            // Text with decimals, such as 2.5, fails here instead of being truncated.
            result[0] = Integer.parseInt(text.trim());
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    public static void invalidNumber(String function, String text) throws FeedException
    {
        // Always throws; the void return lets callers use it as a plain statement.
        throw new FeedException(function, "The value '" + text + "' is not a valid number.");
    }

    public static void invalidInteger(String function, String text) throws FeedException
    {
        throw new FeedException(function, "The value '" + text + "' is not a valid integer.");
    }

    /** The value rounded half up to that many decimals (a negative count rounds left of the point). */
    public static double round(int decimals, double value)
    {
        // Going through Double.toString rounds the decimal that the double prints as. round(2,
        // 1.005) gives 1.01, where new BigDecimal(1.005) would give 1.00.
        return new BigDecimal(Double.toString(value)).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    /** The value cut to that many decimals, toward zero. */
    public static double truncate(int decimals, double value)
    {
        // truncate(1, -2.78) gives -2.7, because DOWN moves toward zero.
        return new BigDecimal(Double.toString(value)).setScale(decimals, RoundingMode.DOWN).doubleValue();
    }
}
