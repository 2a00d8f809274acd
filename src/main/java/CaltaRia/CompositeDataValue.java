/*
 * A data tree node that remembers its parent and position; the kind passed to DataValue is chosen
 * by the index alone.
 */
package CaltaRia;

/**
 * A named node with children; with a parent, it is the parent's item at the index, an array
 * item, else a struct.
 */
class CompositeDataValue extends DataValue
{
    private final DataValue parent;
    private final int index;

    public CompositeDataValue(String name, DataValue parent, int index)
    {
        // An index of 0 or more gives Array and -1 gives Struct, whatever the parent is.
        super(name, index >= 0 ? ValueKind.Array : ValueKind.Struct);
        setName(name);
        this.parent = parent;
        this.index = index;
    }

    public DataValue getParent()
    {
        return parent;
    }

    public int getIndex()
    {
        return index;
    }
}
