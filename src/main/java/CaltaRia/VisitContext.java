/*
 * Tracks visited nodes by reference identity, so two nodes that are equal by equals still count as
 * distinct.
 */
package CaltaRia;

/**
 * The state of one walk over a query: the nodes already seen.
 */
class VisitContext
{
    final java.util.Set<Object> seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Object, Boolean>());
}
