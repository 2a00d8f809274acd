/*
 * Formats one feed item as its values followed by a newline.
 */
package CaltaRia;

/**
 * The feed formatter used when none is named: each item of the feed as its values (see
 * ValueOfFunction), one item a line.
 */
public class DefaultFeedFunction implements CustomFormatter
{
	public String format(InvokeParams row, Object meta)
	{
		// The row must be a LogRequestCallback, or the cast throws ClassCastException.
		return new ValueOfFunction().formatItem((LogRequestCallback) row, null) + Platform.NEWLINE;
	}
}
