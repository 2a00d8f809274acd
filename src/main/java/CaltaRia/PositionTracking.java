/*
 * Declares one method, getPosition, that returns the count as a long.
 */
package CaltaRia;

/**
 * Something that counts the bytes it has read.
 */
interface PositionTracking
{
	long getPosition();
}
