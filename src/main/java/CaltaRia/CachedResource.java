/*
 * Hands out one shared CrossProcessLock per normalized key, kept in a static table for the class's
 * lifetime, so every instance with an equivalent key gets the same lock object.
 */
package CaltaRia;

import java.util.Hashtable;

class CachedResource {
	private static Hashtable<String, CrossProcessLock> cache = new Hashtable<String, CrossProcessLock>();

	protected String key;
	protected ResourceProvider provider;

	public CachedResource(String key, ResourceProvider provider) {
		this.key = key;
		this.provider = provider;
	}

	protected CrossProcessLock getOrCreateEntry() {
		String normalizedKey = Platform.normalizeKey(key, true);
		CrossProcessLock lock;
		// Check and insert run under the table's monitor, so two threads can't create separate
		// locks for one key.
		synchronized (cache) {
		if (cache.containsKey(normalizedKey))
			lock = cache.get(normalizedKey);
		else {
			lock = new CrossProcessLock(CrossProcessLock.SHARED, normalizedKey);
			cache.put(normalizedKey, lock);
		}
		}
		return lock;
	}
}
