/*
 * Holds a script text; compose returns it, or an empty string when it is null, and ignores the
 * arguments.
 */
package CaltaRia;

/**
 * A child of a language script that gives script text; composed inline into the script's source.
 */
public class ScriptComposer
{
	public boolean inlined = false;
	private String text;

	public ScriptComposer(String text)
	{
		this.text = text;
	}

	public static String compose(ScriptComposer composer, Object arguments)
	{
		return composer.text == null ? "" : composer.text;
	}
}
