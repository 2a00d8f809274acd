/*
 * A BreakException that ends a call or a render without an error.
 */
package CaltaRia;

/**
 * Ends a call or a render quietly.
 */
public class EndOfData extends BreakException
{
	public EndOfData(Object source)
	{
		super(source);
	}
}
