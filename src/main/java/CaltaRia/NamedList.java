/*
 * Keeps items in a mutable list and finds them by index or by the key that a subclass derives
 * through keyOf. Both lookups throw FeedException when nothing is found.
 */
package CaltaRia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Items addressed by position and by name (keyOf, compared case-insensitively).
 */
abstract class NamedList<T>
{
    protected List<T> items;

    public NamedList(T[] items)
    {
        // new ArrayList copies the elements, so the caller's array and this list change
        // independently.
        this.items = new ArrayList<T>(Arrays.asList(items));
    }

    public NamedList(T item)
    {
        this.items = new ArrayList<T>();
        this.items.add(item);
    }

    public T getAt(int index) throws FeedException
    {
        if (index < 0 || index >= items.size())
            throw new FeedException("NamedList", "No item at index " + index + ".");
        return items.get(index);
    }

    public T getByName(String name) throws FeedException
    {
        for (T item : items)
        {
            // Linear scan: the first match wins when keys repeat, and a null name throws
            // NullPointerException.
            if (name.equalsIgnoreCase(keyOf(item)))
                return item;
        }
        throw new FeedException("NamedList", "No item named " + name + ".");
    }

    public abstract int compare(T o1, T o2);

    protected abstract String keyOf(T item);
}
