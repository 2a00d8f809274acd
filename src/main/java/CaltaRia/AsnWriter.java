/*
 * Adds nothing to Encoder; AsnSequence.encode writes through this type.
 */
package CaltaRia;

class AsnWriter extends Encoder
{
}
