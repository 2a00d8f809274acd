package CaltaRia;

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
            result[0] = Double.parseDouble(text.trim());
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }
}
