/*
 * Lets a formatter or function give a description of itself.
 */
package CaltaRia;

/**
 * A formatter or function that describes itself: an rsb:info element with its title, inputs and
 * output.
 */
public interface Describable
{
	String getDescription();
}
