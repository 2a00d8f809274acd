/*
 * ExpressionFactory implements it, and its getClientContext always returns the same single
 * context.
 */
package CaltaRia;

/**
 * What a condition is prepared in: the context of the client it runs for.
 */
interface ExecutionContext
{
    ClientContext getClientContext();
}
