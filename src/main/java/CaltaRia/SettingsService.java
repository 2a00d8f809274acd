/*
 * Reads settings.properties from the static folder on each call, then either changes the file or
 * publishes its contents. SET and DELETE apply every "settings:" input value to the properties and
 * rewrite the whole file. Any other action publishes each property as a "settings:" value of one
 * row. A failed read or write becomes a FeedException.
 */
package CaltaRia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * The settings service behind the _settings item (Session.defaultLocale names it): keeps the
 * settings in "settings.properties" of the installation folder. Its input has the action
 * (GET, GETIFNEW, SET, DELETE) and "settings:name" values; GET answers one row of all of them.
 */
public class SettingsService implements FileOperation
{
	/**
	 * The folder is static, so every instance and every call uses the same one.
	 */
	public static String folder = ".";

	public void execute(ProcessContext context) throws ExecException
	{
		File file = new File(folder, "settings.properties");
		Properties settings = new Properties();
		try {
			if (file.isFile()) {
				FileInputStream in = new FileInputStream(file);
				try {
					settings.load(in);
				} finally {
					in.close();
				}
			}
			ItemNode input = ((LogRequestCallback) context.getReadItem()).getNode();
			String action = input.getValue("action");
			Vector names = input.getNames("settings:*", false);
			// Actions are compared case-sensitively, so "set" takes the publishing branch.
			if ("SET".equals(action) || "DELETE".equals(action)) {
				for (int i = 0; i < names.size(); i++) {
					// The prefix is cut off, so "settings:theme" stores or removes the property
					// theme.
					String name = ((String) names.get(i)).substring("settings:".length());
					if ("SET".equals(action)) {
						settings.setProperty(name, input.getValue((String) names.get(i)));
					} else {
						settings.remove(name);
					}
				}
				FileOutputStream out = new FileOutputStream(file);
				try {
					settings.store(out, null);
				} finally {
					out.close();
				}
			} else {
				for (Enumeration e = settings.propertyNames(); e.hasMoreElements();) {
					String name = (String) e.nextElement();
					context.setProperty("settings:" + name, settings.getProperty(name));
				}
				context.publishFeed();
			}
		} catch (IOException e) {
			throw new FeedException("rsb:settings", "The settings could not be read or written: " + e.getMessage(), e);
		}
	}
}
