package CaltaRia;

import java.util.Hashtable;

/**
 * Process-wide settings; a key that is not set has no value.
 */
class Settings
{
    public static final Settings instance = new Settings();

    private final Hashtable<SettingKey, Object> values = new Hashtable<SettingKey, Object>();

    public Object getValue(SettingKey key)
    {
        return values.get(key);
    }

    public void setValue(SettingKey key, Object value)
    {
        values.put(key, value);
    }
}
