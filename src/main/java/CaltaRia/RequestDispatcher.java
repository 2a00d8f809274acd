/*
 * Each row arrives as InvokeParams; an ExecException thrown here propagates to whoever delivered
 * the row.
 */
package CaltaRia;

/**
 * The callback a Java operation passes to receive the rows of the operations it calls.
 */
public interface RequestDispatcher
{
	void onResult(InvokeParams row) throws ExecException;
}
