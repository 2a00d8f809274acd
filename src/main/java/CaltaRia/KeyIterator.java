/*
 * Forwards hasNext and next to the wrapped iterator unchanged; it offers no remove.
 */
package CaltaRia;

import java.util.Iterator;

/**
 * An iterator over the keys of a map (Threads.keys).
 */
public class KeyIterator
{
	private Iterator it;

	public KeyIterator(Iterator it)
	{
		this.it = it;
	}

	public boolean hasNext() { return it.hasNext(); }
	public Object next() { return it.next(); }
}
