/*
 * A primitive DataValue that also keeps the parent value given at construction; getParent returns
 * that reference unchanged.
 */
package CaltaRia;

/**
 * A value that knows the node it belongs to.
 */
class LinkedDataValue extends DataValue
{
    private final DataValue parent;

    public LinkedDataValue(Object value, DataValue parent)
    {
        super(value, ValueKind.Primitive);
        this.parent = parent;
    }

    public DataValue getParent()
    {
        return parent;
    }
}
