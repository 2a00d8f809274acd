/*
 * Looks up connection property settings by name, ignoring case and surrounding spaces, in a table
 * that is built on first use.
 */
package CaltaRia;

import java.util.Hashtable;

/**
 * The settings of the connection property table, by name in any case.
 */
final class SettingsRegistry
{
    private static Hashtable<String, Setting> settings;

    public static synchronized Setting find(String name)
    {
        if (settings == null)
        {
            settings = new Hashtable<String, Setting>();
            String[] table = new ConnectionPropertyCatalog2().getProperties();
            // The table is flat, with 15 strings per property: name at 0, type at 2 and default at
            // 3. A trailing partial row is skipped, so 31 strings give two settings.
            for (int i = 0; i + 15 <= table.length; i += 15)
                settings.put(table[i].toLowerCase(), new Setting(table[i], table[i + 2], table[i + 3]));
        }
        return name == null ? null : settings.get(name.trim().toLowerCase());
    }
}
