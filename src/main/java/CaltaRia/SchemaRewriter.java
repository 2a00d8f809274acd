/*
 * Edits a SchemaDefinition's table directly, so every holder of that same definition sees the
 * change.
 */
package CaltaRia;

/**
 * Changes a table schema in place.
 */
class SchemaRewriter
{
    private final SchemaDefinition schema;

    SchemaRewriter(SchemaDefinition schema)
    {
        this.schema = schema;
    }

    public TableRef getTable() { return schema.table; }
    public void setTable(TableRef table) { schema.table = table; }
}
