/*
 * Holds two kinds of settings. One is a process-wide table keyed by SettingKey, reached through
 * the shared instance. The other is a set of string properties loaded once from a file when a name
 * is given. The no-argument constructor loads nothing, so get answers null for every key.
 */
package CaltaRia;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Settings: the process-wide ones, by SettingKey (a key that is not set has no value), and those
 * of an installation: "settings.properties" in the folder the settings name gives (or the file it
 * names). A missing file or key reads as null.
 */
public class Settings
{
	public static final Settings instance = new Settings();

	public boolean remote = false;
	public boolean resourcesEnabled = false;
	public String resourceRoot = null;
	private Properties properties = new Properties();
	private final Hashtable<SettingKey, Object> values = new Hashtable<SettingKey, Object>();

	public Settings()
	{
	}

	public Settings(String name)
	{
		// A null or empty name means the current folder, and a folder is replaced by the
		// settings.properties file inside it.
		File file = new File(name == null || name.length() == 0 ? "." : name);
		if (file.isDirectory()) {
			file = new File(file, "settings.properties");
		}
		if (file.isFile()) {
			// An IOException from opening or reading the file is caught, so keys that were not
			// loaded read as null.
			try {
				InputStream in = new FileInputStream(file);
				try {
					properties.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
			}
		}
	}

	public String get(String key) { return properties.getProperty(key); }

	public Object getValue(SettingKey key)
	{
		return values.get(key);
	}

	public void setValue(SettingKey key, Object value)
	{
		// Hashtable rejects null, so neither the key nor the value may be null.
		values.put(key, value);
	}
}
