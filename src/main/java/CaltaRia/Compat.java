/*
 * Thin static wrappers: keys and iterate wrap a Hashtable's key set or a collection in an
 * ItemIterator, and get reads one map entry.
 */
package CaltaRia;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

class Compat extends CollectionUtil
{
	public static ItemIterator keys(Hashtable table)
	{
		return new ItemIterator(table.keySet());
	}

	public static ItemIterator iterate(Collection items)
	{
		return new ItemIterator(items);
	}

	public static Object get(Map table, Object key)
	{
		return table.get(key);
	}
}
