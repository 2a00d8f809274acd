/*
 * Enumerates a snapshot of a collection taken at construction, walking it with an index.
 */
package CaltaRia;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Enumeration over a copy of a collection, so the collection may change meanwhile.
 */
class SimpleEnumeration implements Enumeration
{
	private Vector items;
	private int index = 0;

	public SimpleEnumeration(Collection items)
	{
		this.items = new Vector(items);
	}

	public boolean hasMoreElements()
	{
		return index < items.size();
	}

	public Object nextElement()
	{
		// Past the end this throws ArrayIndexOutOfBoundsException rather than
		// NoSuchElementException.
		return items.get(index++);
	}
}
