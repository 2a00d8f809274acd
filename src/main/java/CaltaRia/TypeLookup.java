package CaltaRia;

/**
 * A lookup of user type names; the metadata listings hold a field of this type and never set it.
 */
class TypeLookup
{
}
