/*
 * One method that turns an item and its parameters into formatted text.
 */
package CaltaRia;

/**
 * A formatter of a whole item ("[* | name(params)]", "[prefix:* | name(params)]").
 */
public interface ValueFunction
{
	String formatItem(LogRequestCallback item, String[] params) throws FeedException;
}
