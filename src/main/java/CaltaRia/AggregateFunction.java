/*
 * Marker subtype of UserFunction that declares no members of its own.
 */
package CaltaRia;

public interface AggregateFunction extends UserFunction {

}
