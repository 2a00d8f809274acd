/*
 * Passes a name, message and node unchanged to ParseException and adds no state or behavior of its
 * own.
 */
package CaltaRia;

/**
 * A script syntax or usage error, under the name some keywords use for it.
 */
public class ScriptParseException extends ParseException
{
	public ScriptParseException(String name, String message, ScriptNode node)
	{
		super(name, message, node);
	}
}
