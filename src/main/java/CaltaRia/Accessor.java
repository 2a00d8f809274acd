/*
 * One-method source of a value; reading it may throw any exception.
 */
package CaltaRia;

/**
 * Reads a value.
 */
interface Accessor
{
    Object get() throws Exception;
}
