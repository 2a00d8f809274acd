/*
 * Adapts the formatter call to evaluate: the formatted value goes in front of the formatter's
 * parameters as one argument array.
 */
package CaltaRia;

/**
 * The base of the SqlMath functions, which take all their arguments as text. As a formatter
 * ("[attr | round(2)]") the attribute's value is the first argument and the parameters follow.
 */
public abstract class SqlMathFunction extends FormatterBase
{
	public abstract String evaluate(String[] args) throws FeedException;

	public String formatValue(String value, String[] params) throws FeedException
	{
		// Example: value "3.14159" with params {"2"} gives args {"3.14159", "2"}.
		String[] args = new String[params.length + 1];
		args[0] = value;
		System.arraycopy(params, 0, args, 1, params.length);
		return evaluate(args);
	}
}
