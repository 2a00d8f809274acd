/*
 * Wraps a string as a DataValue of kind Primitive.
 */
package CaltaRia;

/**
 * A text leaf.
 */
class StringDataValue extends DataValue
{
    public StringDataValue(String value)
    {
        super(value, ValueKind.Primitive);
    }
}
