/*
 * Holds one table or view's listing values, fixed at construction, with a system flag; alias and
 * extra take any object.
 */
package CaltaRia;

/**
 * A table or view: catalog, schema, name, type and remarks.
 */
class TableRow
{
    public final String catalog, schema, name, type;
    public final Object alias;
    public final String remarks;
    public final boolean system;
    public final Object extra;

    TableRow(String catalog, String schema, String name, String type, Object alias, String remarks, boolean system, Object extra)
    {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.type = type;
        this.alias = alias;
        this.remarks = remarks;
        this.system = system;
        this.extra = extra;
    }
}
