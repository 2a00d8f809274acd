/*
 * An IllegalArgumentException whose message names the argument that was null.
 */
package CaltaRia;

class NullDataException extends IllegalArgumentException
{
	public NullDataException(String name)
	{
		super("The argument " + name + " is null.");
	}
}
