/*
 * Maps lower-cased column names to java.sql.Types codes. setType fills the map, hasType checks a
 * name before getType reads it, and getProperty turns a code into a type name.
 */
package CaltaRia;

import java.sql.JDBCType;
import java.sql.Types;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * The java.sql.Types of a table's columns, by name in any case.
 */
class FormatInfo
{
    private final Hashtable<String, Integer> types = new Hashtable<String, Integer>();

    public void setType(String column, int type)
    {
        // Lower-casing makes "Id" and "ID" one key, and the later setType for either replaces the
        // earlier one.
        types.put(column.toLowerCase(), type);
    }

    public int size()
    {
        return types.size();
    }

    public boolean hasType(String column)
    {
        // A null column answers false instead of failing in toLowerCase.
        return column != null && types.containsKey(column.toLowerCase());
    }

    public int getType(String column)
    {
        // An unknown column has no entry, and unboxing that null throws NullPointerException, so
        // call hasType first.
        return types.get(column.toLowerCase());
    }

    /** A property of a column: its SystemDataType, "string" for a character type, else its type's name */
    public String getProperty(String column, String property)
    {
        // The property argument is not used; only the column's type decides the result.
        int type = getType(column);
        if (Arrays.asList(Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.NCHAR, Types.NVARCHAR, Types.LONGNVARCHAR).contains(type))
            return "string";
        // Example: Types.INTEGER gives "INTEGER". A code that JDBCType does not know throws
        // IllegalArgumentException.
        return JDBCType.valueOf(type).getName();
    }
}
