/*
 * Inherits everything from HeaderSection, giving body sections their own type.
 */
package CaltaRia;

class BodySection extends HeaderSection
{
}
