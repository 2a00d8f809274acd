/*
 * Generator variant that names the operation object "operation"; getContextName returns the
 * inherited contextName.
 */
package CaltaRia;

/**
 * Writes a script as plain Java: its keywords as calls on the operation object.
 */
public class JavaWriter extends Generator
{
	public String getObjectName() { return "operation"; }
	public String objectName() { return getObjectName(); }
	public String getContextName() { return contextName(); }
}
