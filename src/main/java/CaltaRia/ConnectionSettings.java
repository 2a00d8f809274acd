/*
 * Reads a connection's settings from its ConnectionConfig and turns them into booleans, strings
 * and a locale, falling back to the caller's default or a fixed value whenever the stored text is
 * blank. Foreign key lookups go to the SynapseMetadataBase passed to setMetadata, so setMetadata
 * must run before getForeignKeys. Messages go to the file that the Logfile setting names.
 */
package CaltaRia;

import java.util.Locale;

/**
 * A typed view of a connection's settings, with a default for each property that is unset.
 */
class ConnectionSettings
{
    private final ConnectionConfig config;
    private SynapseMetadataBase metadata;

    ConnectionSettings(ConnectionConfig config)
    {
        this.config = config;
    }

    public boolean getBoolean(String name, boolean defaultValue)
    {
        String value = config.get(name);
        // Only the word true counts as true, in any case and with surrounding spaces trimmed, so
        // non-blank text such as yes or 1 gives false.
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

    /** Where the metadata of the connection is listed */
    void setMetadata(SynapseMetadataBase metadata)
    {
        this.metadata = metadata;
    }

    /**
     * The foreign keys that the table holds (kind 1) or that reference it (kind 2).
     */
    public ForeignKeyRow[] getForeignKeys(String catalog, String schema, String table, int kind) throws Exception
    {
        return metadata.listColumns(catalog, schema, table, kind);
    }

    /** The connection's database */
    public String getDefaultCatalog()
    {
        return config.get("Database");
    }

    /** The server's default schema */
    public String getDefaultSchema()
    {
        return "dbo";
    }

    /**
     * Appends the message to the file the Logfile property names, if any, with its category and
     * source; the level is not filtered.
     */
    public void log(String message, int level, String category, String source)
    {
        String logfile = config.get("Logfile");
        if (Platform.isBlank(logfile))
            return;
        // The file is opened in append mode for each message and closed by the try block, so
        // earlier lines are kept and no handle stays open between calls.
        try (java.io.PrintWriter out = new java.io.PrintWriter(new java.io.FileWriter(logfile, true)))
        {
            out.println(new java.util.Date() + " " + category.trim() + " " + source + ": " + message);
        }
        catch (java.io.IOException e)
        {
            // A log that cannot be written does not stop the listing.
        }
    }

    /** The locale of the Culture property (a language tag such as de-DE), else US */
    public Locale getLocale()
    {
        String culture = config.get("Culture");
        // forLanguageTag turns a tag such as de-DE into German for Germany; an ill-formed tag does
        // not throw but yields whatever part of it could be read.
        return Platform.isBlank(culture) ? Locale.US : Locale.forLanguageTag(culture.trim());
    }
}
