package CaltaRia;

/**
 * A script syntax or usage error, with the line of the element it was found at.
 */
public class ParseException extends FeedException
{
	public ParseException(String name, String message, ScriptNode node)
	{
		super(name, (node == null || node.location == null || node.location.fileName == null ? "" : node.location.fileName + ":")
			+ (node == null ? "" : "line " + node.sourceLine + ": ") + message);
	}
}
