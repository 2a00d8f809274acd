/*
 * Subclasses supply getInt, which may throw any Exception.
 */
package CaltaRia;

/**
 * A value that can be read as a number.
 */
abstract class NumericValue
{
	public abstract int getInt() throws Exception;
}
