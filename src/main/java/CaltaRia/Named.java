/*
 * Has one accessor, getName, so keyword types can be handled through their tag name alone.
 */
package CaltaRia;

/**
 * A keyword that answers the tag name it was written with.
 */
public interface Named
{
	String getName();
}
