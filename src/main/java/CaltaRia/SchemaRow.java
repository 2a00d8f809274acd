/*
 * Immutable row of a schema listing: catalog name, schema name and one further value.
 */
package CaltaRia;

/**
 * A schema and its catalog.
 */
class SchemaRow
{
    public final String catalog, schema;
    public final Object extra;

    SchemaRow(String catalog, String schema, Object extra)
    {
        this.catalog = catalog;
        this.schema = schema;
        this.extra = extra;
    }
}
