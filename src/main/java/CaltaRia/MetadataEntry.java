/*
 * Immutable key and value pair, set only by the constructor and read through the getters.
 */
package CaltaRia;

/**
 * A cached metadata value under its key.
 */
class MetadataEntry
{
    private final String key;
    private final Object value;

    MetadataEntry(String key, Object value)
    {
        this.key = key;
        this.value = value;
    }

    public String getKey() { return key; }
    public Object getValue() { return value; }
}
