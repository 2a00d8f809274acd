/*
 * Holds mutable column settings whose defaults describe a nullable, non-key column with no extra
 * clause; precision and scale start at 0.
 */
package CaltaRia;

/**
 * A column of a table definition: name, type with precision and scale, nullability, whether it
 * is in the primary key, any extra clause and the default.
 */
class ColumnDefinition
{
    public String name;
    public String typeName;
    public int precision;
    public int scale;
    public boolean nullable = true;
    public boolean primaryKey;
    /** Text written after the type, "" for none */
    public String extra = "";
    /** SQL text of the default, or null */
    public String defaultValue;

    public String getName()
    {
        return name;
    }
}
