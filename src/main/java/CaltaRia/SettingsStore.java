/*
 * Property bag whose settings live on a remote side reached through a ScriptContext. Reads go
 * through fetchSettings, which sends a GET (or GETIFNEW when a cached copy exists) and returns a
 * copy of the static cache entry for the connection. The only place that fills the cache is
 * cacheSettings, and the store passes itself as the handler of each request. Writes send SET or
 * DELETE and then drop the entry so the next read asks again. Requests and cache access run under
 * the one static lock, and every stored name carries the "settings:" prefix.
 */
package CaltaRia;

import java.util.HashMap;
import java.util.Vector;

public class SettingsStore extends PropertyBagBase implements ResponseHandler {
	public static final String SETTINGS_PREFIX = "_settings";
	private static final String SETTINGS_KEY = "settings";

	private static final Object lock = new Object();

	private static HashMap<String, ItemNode> cache = new HashMap<String, ItemNode>();

	private static String currentKey = null;

	private ScriptContext connection = null;

	public SettingsStore(ScriptContext connection) {
		super();
		this.connection = connection;
		this.itemName = SETTINGS_PREFIX;

	}

	@Override
	public ItemNode createSettings(String prefix, boolean doBackup) throws FeedException
	{
		return new SettingsStore(this.connection);
	}

	@Override
	public String getSettingValue(String key, boolean doBackup) throws FeedException
	{
		// A key like "color#2" selects the second value of "color"; without a suffix, or when the
		// suffix can't be parsed, index stays 1, as values are 1-based.
		int index = 1;
		String value = null;

		if (!Platform.isEmpty(key)) {
			String[] keyParts = Platform.split(key, true, '#');
			key = keyParts[0];
			try {
				if (keyParts.length > 1) {
					index = Platform.toInt(keyParts[1], 1);
				}
			} catch (Exception e) {
			}
		}

		try {
			value = getCachedValue(key, doBackup, index);
		} catch (Exception ex) {
			throw ex;
		}
		return value;
	}

	@Override
	public String getCachedValue(String key, boolean doBackup, int index) throws FeedException
	{
		String value = null;
		try {
			ItemNode settings = fetchSettings(connection, this);
			// Key "color" is looked up as "settings:color".
			value = settings.getValueAt(SETTINGS_KEY + ':' + key, index);
		} catch (Exception ex) {
			throw ex;
		}

		return value;
	}

	@Override
	public java.util.Vector getSettingValues(String key, boolean doBackup) 
	{
		java.util.Vector<String> values = null;
		try {
			ItemNode settings = fetchSettings(connection, this);
			values = settings.getSettingValues(SETTINGS_KEY + ':' + key, doBackup);
		} catch (FeedException ex) {
			values = null;
		}
		return values;
	}

	@Override
	public void setSetting(String key, String value) throws FeedException {
		ItemNode props = connection.createPropertyBag();
		props.setSetting("action", "SET");
		props.setSetting(SETTINGS_KEY + ':' + key, value);
		// Sending the change and dropping the old copy share the lock with fetchSettings, so no
		// read runs between the two steps.
		synchronized (SettingsStore.lock) {
			sendSettingsRequest(connection, props, this);
			String cacheKey = cacheKey(connection);
			evictCache(cacheKey);
		}
	}

	@Override
	public Vector listSettingNames(String key, boolean sorted) 
	{
		Vector names = new Vector();
		// An empty key lists every name. The 9-character "settings:" prefix is cut from each
		// result. A failure is logged through the context's "log.service" and returns the names
		// gathered so far.
		if (Platform.isEmpty(key))
			key = "*";
		try {
			ItemNode settings = fetchSettings(this.connection, this);
			java.util.Vector nameVector = settings.getNames(SETTINGS_KEY + ':' + key);
			for (int n = 0; n < nameVector.size(); n++) {
				String name = (String) nameVector.get(n);
				name = name.substring(SETTINGS_KEY.length() + 1);
				names.add(name);
			}
		} catch (Exception ex) {
			((LogSink) this.connection.getService("log.service")).logException(ex);
		}
		return names;
	}

	@Override
	public void deleteSetting(String key) throws FeedException {
		// A key containing ':' is refused before any request is sent.
		if (key.indexOf(':') > -1) {
			throw new FeedException("clearAttr", "The Settings item only supports delete one attribute at one time.");
		}
		ItemNode props = connection.createPropertyBag();
		props.setSetting("action", "DELETE");
		props.setSetting(SETTINGS_KEY + ':' + key, "");
		synchronized (SettingsStore.lock) {
			sendSettingsRequest(connection, props, this);
			String cacheKey = cacheKey(connection);
			evictCache(cacheKey);
		}
	}

	@Override
	public void setSettings(ItemNode toSet, boolean saveBackups) throws FeedException {
		ItemNode props = connection.createPropertyBag();
		props.setSetting("action", "SET");

		java.util.Vector names = toSet.getNames("*");
		for (Object nameObject : names) {
			String name = nameObject.toString();
			// Every value of a multi-valued name is sent, read with 1-based indexes.
			for (int i = 0; i < toSet.getCount(name); i++) {
				String value = toSet.getValueAt(nameObject.toString(), i + 1);
				props.setSetting(SETTINGS_KEY + ':' + name + '#', value);
			}
		}
		synchronized (SettingsStore.lock) {
			sendSettingsRequest(connection, props, this);
			String cacheKey = cacheKey(connection);
			evictCache(cacheKey);
		}
	}

	@Override
	public int getSettingCount(String key, boolean doBackup) throws FeedException {
		ItemNode settings = fetchSettings(this.connection, this);
		return settings.getCount(SETTINGS_KEY + ':' + key);
	}

	@Override
	public void cacheSettings(ScriptContext c, ItemNode settings) throws FeedException {
		synchronized (SettingsStore.lock) {
			ItemNode cacheProps = this.connection.createPropertyBag();
			cacheProps.setSettings(settings, false);
			String cacheKey = cacheKey(c);
			cache.put(cacheKey, cacheProps);
		}
	}

	private static ItemNode fetchSettings(ScriptContext c, ResponseHandler handler) throws FeedException {
		synchronized (SettingsStore.lock) {
			ItemNode reqProps = c.createPropertyBag();
			String cacheKey = cacheKey(c);
			// The action depends on whether this connection already has a cached copy.
			String action = cachedSettings(cacheKey) != null ? "GETIFNEW" : "GET";
			reqProps.setSetting("action", action);
			sendSettingsRequest(c, reqProps, handler);
			ItemNode cached = cachedSettings(cacheKey);
			// A copy is returned so callers can't change the shared cache entry.
			return ItemNode.copyOf(cached, false);
		}
	}

	private static void sendSettingsRequest(ScriptContext c, ItemNode props, ResponseHandler handler) throws FeedException {
		// When Session.defaultLocale is empty no request is sent, so reads see only what is
		// already cached.
		if (!Platform.isEmpty(Session.defaultLocale)) {
			c.send(Session.defaultLocale, props, handler, c.createPropertyBag(), null);
		}
	}

	private static String cacheKey(ScriptContext c) throws FeedException {
		// Contexts without a "connect:portid" entry all share the ":GLOBAL:" cache slot.
		return Platform.defaultIfEmpty(c.getConnectionInfo().get("connect:portid"), ":GLOBAL:");
	}

	private static void evictCache(String cacheKey) {
		synchronized (SettingsStore.lock) {
			cache.remove(cacheKey);
		}
	}

	private static ItemNode cachedSettings(String cacheKey) {
		return cache.containsKey(cacheKey) ? cache.get(cacheKey) : null;
	}
}
