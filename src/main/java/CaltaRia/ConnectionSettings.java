package CaltaRia;

import java.util.Locale;

/**
 * A typed view of a connection's settings, with a default for each property that is unset.
 */
class ConnectionSettings
{
    private final ConnectionConfig config;

    ConnectionSettings(ConnectionConfig config)
    {
        this.config = config;
    }

    public boolean getBoolean(String name, boolean defaultValue)
    {
        String value = config.get(name);
        return Platform.isBlank(value) ? defaultValue : "true".equalsIgnoreCase(value.trim());
    }

    public String getString(SettingKey key, String defaultValue)
    {
        String value = config.get(key.name());
        return Platform.isBlank(value) ? defaultValue : value;
    }

    public boolean getBoolean(ConnectionProperty property, boolean defaultValue)
    {
        return getBoolean(property.name(), defaultValue);
    }

    /** Names, sizes and Java types of the SQL types */
    public TypeMapper getTypeMapper()
    {
        return new TypeMapper();
    }

    /** The locale of the Culture property (a language tag such as de-DE), else US */
    public Locale getLocale()
    {
        String culture = config.get("Culture");
        return Platform.isBlank(culture) ? Locale.US : Locale.forLanguageTag(culture.trim());
    }
}
