/*
 * Extension with no members of its own beyond what ExtensionBase provides.
 */
package CaltaRia;

class EmptyExtension extends ExtensionBase {
	public EmptyExtension()
	{
		// Empty
	}
}
