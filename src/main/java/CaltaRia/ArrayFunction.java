/*
 * One method turns an attribute's values and its evaluated parameters into formatted text, or
 * throws FeedException.
 */
package CaltaRia;

/**
 * An attribute formatter of the script language ("[attr | name(params)]"): formats the values of
 * the attribute with the evaluated parameters. ScriptContext.getArrayFunction finds one by name.
 */
public interface ArrayFunction
{
	String formatValues(String[] values, String[] params) throws FeedException;
}
