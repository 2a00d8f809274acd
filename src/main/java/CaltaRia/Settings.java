package CaltaRia;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of an installation: "settings.properties" in the folder the settings name gives
 * (or the file it names). A missing file or key reads as null.
 */
public class Settings
{
	public boolean remote = false;
	public boolean resourcesEnabled = false;
	public String resourceRoot = null;
	private Properties properties = new Properties();

	public Settings(String name)
	{
		File file = new File(name == null || name.length() == 0 ? "." : name);
		if (file.isDirectory()) {
			file = new File(file, "settings.properties");
		}
		if (file.isFile()) {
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
}
