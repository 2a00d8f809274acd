/*
 * The four kinds of value a plan node can have; defaultKind always returns Primitive.
 */
package CaltaRia;

/**
 * The kind of a plan node's value.
 */
enum ValueKind
{
    Primitive,
    Struct,
    Array,
    Dictionary;

    public static ValueKind defaultKind()
    {
        return Primitive;
    }
}
