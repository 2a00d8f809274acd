/*
 * Always raised with the same code and message, rsb:break and break.
 */
package CaltaRia;

/**
 * Ends a loop or a run quietly (the break keyword).
 */
public class BreakException extends FeedException
{
	public BreakException(Object source)
	{
		super("rsb:break", "break");
	}
}
