/*
 * Keeps, per key, a list of item nodes in the order recorded; every method locks the cache, so
 * records and reads from several threads do not interleave.
 */
package CaltaRia;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The records a session keeps by key, such as the access log (Session.ACCESS_LOG_KEY).
 */
public class RequestCache
{
	private Session session;
	/**
	 * Maps each key to a Vector of ItemNode; a key appears with its first record, and duplicate
	 * records are kept.
	 */
	private Hashtable records = new Hashtable();

	public RequestCache(Session session)
	{
		this.session = session;
	}

	public synchronized void record(String key, ItemNode record, Object tag)
	{
		Vector list = (Vector) records.get(key);
		if (list == null) {
			list = new Vector();
			records.put(key, list);
		}
		list.add(record);
	}

	public synchronized Vector getRecords(String key)
	{
		Vector list = (Vector) records.get(key);
		// A copy, so callers can iterate while others record; an unknown key gives an empty
		// Vector.
		return list == null ? new Vector() : new Vector(list);
	}

	public synchronized void clear() { records.clear(); }
}
