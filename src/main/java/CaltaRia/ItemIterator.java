/*
 * Gives a SimpleEnumeration over a collection the hasNext and next names of an iterator by
 * forwarding to hasMoreElements and nextElement.
 */
package CaltaRia;

import java.util.Collection;

class ItemIterator extends SimpleEnumeration
{
	public ItemIterator(Collection items)
	{
		super(items);
	}

	public boolean hasNext()
	{
		return hasMoreElements();
	}

	public Object next()
	{
		return nextElement();
	}
}
