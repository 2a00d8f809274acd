/*
 * Holds the public text fields of one described action input.
 */
package CaltaRia;

/**
 * One input of an action as ODataService describes it in $metadata.
 */
public class ParameterInfo
{
	public String name, description, required, mode, defaultValue;
}
