/*
 * Cache entry pairing a schema key with its SchemaHolder through MetadataEntry.
 */
package CaltaRia;

/**
 * A cached table schema under its key.
 */
class SchemaEntry extends MetadataEntry
{
    SchemaEntry(String key, SchemaHolder holder)
    {
        super(key, holder);
    }
}
