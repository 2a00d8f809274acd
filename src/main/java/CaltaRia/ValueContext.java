package CaltaRia;

/**
 * The row an operand's value is read from.
 */
interface ValueContext
{
}
