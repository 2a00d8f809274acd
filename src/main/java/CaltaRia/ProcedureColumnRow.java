/*
 * An immutable record of one procedure parameter's metadata, filled in all at once by its
 * package-level constructor.
 */
package CaltaRia;

import java.util.ArrayList;

/**
 * A parameter of a stored procedure.
 */
class ProcedureColumnRow
{
    /** The position, from 0 */
    public final int ordinal;
    public final String qualifiedName, catalog, schema, procedureName, name;
    /** 1 in, 2 in and out, 4 out, 3 result, 0 unknown */
    public final int direction;
    public final int dataType;
    /**
     * Boxed, unlike precision and scale, so a length can be absent as null.
     */
    public final Integer length;
    public final int precision, scale;
    public final boolean nullable, readOnly;
    public final String typeName;
    /**
     * Kept as Object, so the default keeps whatever type it was read as.
     */
    public final Object defaultValue;
    /** Name, value pairs */
    public final ArrayList properties;

    /**
     * Stores each argument unchanged; properties is kept by reference and not copied, so later
     * changes to that list show through here.
     */
    ProcedureColumnRow(int ordinal, String qualifiedName, String catalog, String schema, String procedureName, String name, int direction, int dataType, Integer length, int precision, int scale, boolean nullable, boolean readOnly, String typeName, Object defaultValue, ArrayList properties)
    {
        this.ordinal = ordinal;
        this.qualifiedName = qualifiedName;
        this.catalog = catalog;
        this.schema = schema;
        this.procedureName = procedureName;
        this.name = name;
        this.direction = direction;
        this.dataType = dataType;
        this.length = length;
        this.precision = precision;
        this.scale = scale;
        this.nullable = nullable;
        this.readOnly = readOnly;
        this.typeName = typeName;
        this.defaultValue = defaultValue;
        this.properties = properties;
    }
}
