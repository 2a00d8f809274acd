/*
 * Declares a checked exception with no members of its own.
 */
package CaltaRia;

public class TokenException extends Exception
{
}
