/*
 * Adds nothing to IntValue; only its type tells it apart.
 */
package CaltaRia;

class AsnPrimitive extends IntValue
{
}
