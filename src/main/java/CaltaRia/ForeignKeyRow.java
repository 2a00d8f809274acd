/*
 * Stores twelve values and exposes the ten strings through two sets of getters, so one object can
 * be read as a column descriptor or as a foreign-key row. The constructor's argument order fixes
 * both readings: the first argument is both getName and getReferencedCatalogName, and the seventh
 * is both getFormat and getTableName. All fields are final, so a row never changes after it is
 * built.
 */
package CaltaRia;

/**
 * Ten names, a number and an extra value, read in two ways. As a column descriptor (ColumnList):
 * name, type, default, label, alias, comment, format, source, default value, target and precision.
 * As a foreign key (a row of sp_fkeys): the referenced catalog, schema, table and column, the
 * catalog, schema, table and column that hold the key, the primary key's name, the foreign key's
 * name and the deferrability.
 */
class ForeignKeyRow
{
    private final String name, type, defaultText, label, alias, comment, format, source, defaultValue, target;
    /**
     * Only the descriptor reading has a getter for precision.
     */
    private final int precision;
    private final Object extra;

    /**
     * A caller building a foreign key puts its parts into the descriptor slots: referenced catalog
     * as name, referenced schema as type, and so on, down to the foreign key's name as target.
     */
    public ForeignKeyRow(String name, String type, String defaultText, String label, String alias, String comment,
                         String format, String source, String defaultValue, String target, int precision, Object extra)
    {
        this.name = name;
        this.type = type;
        this.defaultText = defaultText;
        this.label = label;
        this.alias = alias;
        this.comment = comment;
        this.format = format;
        this.source = source;
        this.defaultValue = defaultValue;
        this.target = target;
        this.precision = precision;
        this.extra = extra;
    }

    public String getName() { return name; }
    public String getType() { return type; }
    public String getDefault() { return defaultText; }
    public String getLabel() { return label; }
    public String getAlias() { return alias; }
    public String getComment() { return comment; }
    public String getFormat() { return format; }
    public String getSource() { return source; }
    public String getDefaultValue() { return defaultValue; }
    public String getTarget() { return target; }
    public int getPrecision() { return precision; }

    /**
     * These getters read the same fields as the descriptor getters above, position for position:
     * getPrimaryKeyName returns the ninth argument and getForeignKeyName the tenth.
     */
    public String getReferencedCatalogName() { return name; }
    public String getReferencedSchemaName() { return type; }
    public String getReferencedTableName() { return defaultText; }
    public String getReferencedColumnName() { return label; }
    public String getCatalogName() { return alias; }
    public String getSchemaName() { return comment; }
    public String getTableName() { return format; }
    public String getColumnName() { return source; }
    public String getPrimaryKeyName() { return defaultValue; }
    public String getForeignKeyName() { return target; }
}
