/*
 * Implements ROUND over string arguments. The value is parsed and rounded to the number of
 * decimals written in its text. It is then rounded, or truncated when a nonzero third argument is
 * given, to the requested precision. The result is printed with DecimalFormat using as many
 * decimal places as the input text had, so digits past the precision print as zeros.
 */
package CaltaRia;

import java.text.DecimalFormat;

public class RoundFunction extends SqlMathFunction
{

    public RoundFunction()
    {
    }

    public String getDescription()
    {
        return "<rsb:info title='ROUND ( numeric_expression , integer_length [ ,function ] )' desc='Returns the numeric value rounded to the specified length or precision.'><ns prefix=SqlMath        name=http://www.formatter-vendor.example/formatters/string /><input name='numeric_expression' desc='The expression of a numeric data type.' required='true' /><input name='length' desc='The precision to round the numeric expression to.' required='true' /><input name='function' desc='The optional type of operation to perform. When the function parameter is omitted or has a value of 0 (default), numeric_expression is rounded. When a value other than 0 is specified, numeric_expression is truncated.' /><output desc='The absolute (positive) value of the specified numeric expression.' xs:type='double'/></rsb:info>";
    }

    public String evaluate(String args[])
        throws FeedException
    {
        // Accepts two or three arguments: the value, the precision, and an optional mode.
        if(args.length < 2)
            throw ErrorFactory.create("ROUND", "You must set at least two parameters.", new Object[0]);
        if(args.length > 3)
            throw ErrorFactory.create("ROUND", "You can set at most three parameters.", new Object[0]);
        // Counts the decimals written in the input, e.g. "3.14159" gives decimals = 5.
        int dotIndex = args[0].indexOf('.');
        int decimals = 0;
        if(dotIndex > -1)
            decimals = args[0].substring(dotIndex + 1).length();
        // The one-element arrays act as out parameters for the NumericArgs parse helpers.
        double dbl[] = new double[1];
        if(!NumericArgs.parseDouble(args[0], dbl))
            NumericArgs.invalidNumber("ROUND", args[0]);
        int prec[] = new int[1];
        if(!NumericArgs.parseInt(args[1], prec))
            NumericArgs.invalidInteger("ROUND", args[1]);
        boolean truncate = false;
        int rounding[] = new int[1];
        if(args.length > 2)
        {
            if(!NumericArgs.parseInt(args[2], rounding))
                NumericArgs.invalidInteger("ROUND", args[2]);
            // Any nonzero mode selects truncation, so 1 and -1 both truncate.
            truncate = rounding[0] != 0;
        }
        dbl[0] = NumericArgs.round(decimals, dbl[0]);
        if(truncate)
            dbl[0] = NumericArgs.truncate(prec[0], dbl[0]);
        else
            dbl[0] = NumericArgs.round(prec[0], dbl[0]);
        // Nonzero results use "#", which drops a leading zero, so 0.5 with decimals = 2 prints ".50". For
        // example, ROUND("2.345", "1") gives pattern "#.000" and output "2.300".
        String fmt = dbl[0] != 0.0D ? "#" : "0";
        // keep as many decimals as the input had
        if(decimals > 0)
            fmt = fmt + "." + (new ReplicateFunction()).evaluate(new String[] {
                "0", "" + decimals
            });
        // With no dot in the input, decimals is 0 and the pattern is just "#" or "0", so the value
        // prints with no decimal part; for example, ROUND("7", "2") gives "7".
        DecimalFormat dec = new DecimalFormat(fmt);
        return dec.format(dbl[0]);
    }
}
