package CaltaRia;

/**
 * A reference to a database object a plan node defines or targets.
 */
class ObjectReference
{
}
