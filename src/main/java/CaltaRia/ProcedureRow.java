/*
 * An immutable record of one stored procedure; remarks and extra are kept as untyped Objects and
 * stored exactly as given.
 */
package CaltaRia;

/**
 * A stored procedure: catalog, schema, name and routine type.
 */
class ProcedureRow
{
    public final String catalog, schema, name, type;
    public final Object remarks, extra;

    ProcedureRow(String catalog, String schema, String name, String type, Object remarks, Object extra)
    {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.type = type;
        this.remarks = remarks;
        this.extra = extra;
    }
}
