/*
 * Rejects a null node with IllegalStateException; verify, checkNotNull and validate are other
 * names for the same check.
 */
package CaltaRia;

/**
 * Parse-time checks of the keyword constructors.
 */
public class Checks
{
	/** A keyword that needs a parent (or root) gets a non-null one. */
	public static void check(ScriptNode node)
	{
		if (node == null) {
			throw new IllegalStateException("The keyword has no parent element.");
		}
	}

	public static void verify(ScriptNode node) { check(node); }
	public static void checkNotNull(ScriptNode node) { check(node); }
	public static void validate(ScriptNode node) { check(node); }
}
