/*
 * Formats an attribute's values by joining them with commas, each value unchanged.
 */
package CaltaRia;

/**
 * The attribute formatter used when none is named: the values as they are, joined with ",".
 */
public class DefaultArrayFunction implements ArrayFunction
{
	public String formatValues(String[] values, String[] params)
	{
		return Platform.join(",", values, false);
	}
}
