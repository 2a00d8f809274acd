/*
 * Subclasses write formatValue for one value. formatValues calls it once per value, in order, and
 * joins the results with ",", so a formatter that upper-cases turns {"a", "b"} into "A,B".
 */
package CaltaRia;

/**
 * The base of the attribute formatters that format one value at a time: each value of the
 * attribute is formatted on its own, and the results are joined with ",".
 */
public abstract class FormatterBase implements ArrayFunction, Describable
{
	public abstract String formatValue(String value, String[] params) throws FeedException;

	public String formatValues(String[] values, String[] params) throws FeedException
	{
		String[] results = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			// A null params is replaced by an empty array on every call, so formatValue never
			// receives null.
			results[i] = formatValue(values[i], params == null ? new String[0] : params);
		}
		return Platform.join(",", results, false);
	}
}
