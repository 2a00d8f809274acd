/*
 * Carries one table's metadata values, fixed at construction and read through getters. For a table
 * of a user-defined type, the last three values name that type. The alias may be null, which
 * hasAlias reports.
 */
package CaltaRia;

/**
 * A table as metadata reports it: catalog, schema, name, the alias it is known by, type,
 * remarks, and for a table of a user type that type's catalog, schema and name.
 */
class TableRef
{
    private final String catalog, schema, name, alias, type, remarks, typeCatalog, typeSchema, typeName;

    /**
     * All nine values are strings, so their order is the only thing that puts each one into the
     * right field.
     */
    TableRef(String catalog, String schema, String name, String alias, String type, String remarks, String typeCatalog, String typeSchema, String typeName)
    {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.alias = alias;
        this.type = type;
        this.remarks = remarks;
        this.typeCatalog = typeCatalog;
        this.typeSchema = typeSchema;
        this.typeName = typeName;
    }

    public String getCatalog() { return catalog; }
    public String getSchema() { return schema; }
    public String getName() { return name; }
    public boolean hasAlias() { return alias != null; }
    public String getAlias() { return alias; }
    public String getType() { return type; }
    public String getRemarks() { return remarks; }
    public String getTypeCatalog() { return typeCatalog; }
    public String getTypeSchema() { return typeSchema; }
    public String getTypeName() { return typeName; }
}
