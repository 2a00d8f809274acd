/*
 * Stores positional values in a Vector, mapping 1-based indexes onto its 0-based slots.
 */
package CaltaRia;

import java.util.Vector;

/**
 * The values bound to one execution of a prepared statement, by position from 1.
 */
class ParameterSet
{
    private final Vector<Object> values = new Vector<Object>();

    public void set(int index, Object value)
    {
        // set(3, x) on an empty set pads slots 1 and 2 with null, so size becomes 3. An index of 0
        // or less makes values.set throw.
        while (values.size() < index)
            values.add(null);
        values.set(index - 1, value);
    }

    public Object get(int index)
    {
        return values.get(index - 1);
    }

    public int size()
    {
        return values.size();
    }

    public void clear()
    {
        values.clear();
    }

    public ParameterSet copy()
    {
        ParameterSet copy = new ParameterSet();
        // Copies the references: the new set has its own list but shares the value objects.
        copy.values.addAll(values);
        return copy;
    }
}
