/*
 * Signals a continue by passing its source to BreakException; it changes nothing else about it.
 */
package CaltaRia;

/**
 * Ends one row or iteration quietly; the loop goes on with the next (the continue keyword).
 */
public class IterationException extends BreakException
{
	public IterationException(Object source)
	{
		super(source);
	}
}
