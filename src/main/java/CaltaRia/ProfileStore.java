/*
 * Loads profile.properties from a folder once, at construction, and exposes it by key or as one
 * published row.
 */
package CaltaRia;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The profile kept in profile.properties of a data folder: name=value lines. A folder without
 * the file has an empty profile.
 */
public class ProfileStore
{
	private Properties values = new Properties();

	public ProfileStore(String folder) throws ExecException
	{
		File file = new File(folder, "profile.properties");
		// A missing file, or a directory of that name, leaves the profile empty; a read failure
		// becomes a FeedException naming the file.
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				values.load(in);
			} catch (IOException e) {
				throw new FeedException("rsb:profile", "The profile " + file + " could not be read: " + e.getMessage(), e);
			}
		}
	}

	public String getValue(String key)
	{
		// null for a name that is not in the profile.
		return values.getProperty(key);
	}

	/** Publishes the profile as one row: each entry as profile:name, in name order. */
	public void writeTo(ProcessContext context) throws ExecException
	{
		// TreeSet sorts the keys, so keys b and a are set as profile:a, then profile:b;
		// publishFeed runs once even when the profile is empty.
		for (Object key : new TreeSet(values.keySet())) {
			context.setProperty("profile:" + key, values.getProperty((String) key));
		}
		context.publishFeed();
	}
}
