/*
 * An empty interface with no methods, usable only as a type marker.
 */
package CaltaRia;

public interface Tagged
{
}
