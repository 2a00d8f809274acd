/*
 * Turns each row of a call into text, and can add closing text after the feed.
 */
package CaltaRia;

/**
 * Formats the rows of a call (call format="name"); registered in ScriptContext.formatters.
 */
public interface CustomFormatter
{
	String format(InvokeParams row, Object meta);

	default String format(InvokeParams row) { return format(row, null); }

	/** The text that ends the feed, after the last row. */
	default String formatFeed() { return ""; }
}
