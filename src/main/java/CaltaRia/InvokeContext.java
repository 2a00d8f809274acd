/*
 * Gives an operation a named section of its run as an InvokeParams record.
 */
package CaltaRia;

/**
 * A service context that hands out the named sections (items) of a run.
 */
public interface InvokeContext
{
	InvokeParams getSection(String name);
}
