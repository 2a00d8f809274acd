package CaltaRia;

import java.util.Hashtable;

class CachedResource {
	private static Hashtable<String, CrossProcessLock> cache = new Hashtable<String, CrossProcessLock>();

	protected String key;
	protected ResourceProvider provider;

	public CachedResource(String key, ResourceProvider p) {
		this.key = key;
		this.provider = p;
	}

	/**
	 * Instances whose keys normalize to the same text share one lock from the static table.
	 */
	protected CrossProcessLock getOrCreateEntry() {
		String normalizedKey = Platform.normalizeKey(key, true);
		CrossProcessLock crossprocesslock;
		synchronized (cache) {
		if (cache.containsKey(normalizedKey))
			crossprocesslock = cache.get(normalizedKey);
		else {
			crossprocesslock = new CrossProcessLock(0, normalizedKey);
			cache.put(normalizedKey, crossprocesslock);
		}
		}
		return crossprocesslock;
	}
}
