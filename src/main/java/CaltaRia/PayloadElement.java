/*
 * A HeaderElement subtype that adds no members of its own.
 */
package CaltaRia;

class PayloadElement extends HeaderElement
{
}
