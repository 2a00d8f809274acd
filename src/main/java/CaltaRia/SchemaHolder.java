/*
 * Wraps one SchemaDefinition for the cache and hands back that same object.
 */
package CaltaRia;

/**
 * Holds a table schema in the cache.
 */
class SchemaHolder
{
    private final SchemaDefinition schema;

    SchemaHolder(SchemaDefinition schema)
    {
        this.schema = schema;
    }

    public SchemaDefinition getSchema() { return schema; }
}
