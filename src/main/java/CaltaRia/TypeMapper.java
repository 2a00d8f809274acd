/*
 * Coerces column values and describes SQL types; no method keeps state. convert and parse turn
 * text into the numeric Java type a column's type calls for, and normalize trims values that are
 * not numbers. map builds a SqlTypeInfo with a SQL Server type name, filling missing sizes from
 * the ColumnSizes defaults.
 */
package CaltaRia;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * Turns a value into the Java type of a column's SQL type: text into numbers for the numeric types;
 * and gives a java.sql.Types type its name and sizes.
 */
class TypeMapper
{
    /**
     * Only String values are converted; anything else, null included, comes back untouched. Text
     * that is not a number of the chosen kind throws NumberFormatException, for example "12.5" for
     * an INT column.
     */
    public Object convert(Object value, ColumnDefinition column)
    {
        // A null type name becomes an empty string, which matches no branch, so the value is
        // returned as it is. Names are compared whole after upper-casing, so "int" matches but
        // "INT(4)" does not.
        String type = column.typeName == null ? "" : column.typeName.toUpperCase();
        if (!(value instanceof String))
            return value;
        if (type.equals("INT") || type.equals("INTEGER") || type.equals("SMALLINT") || type.equals("TINYINT"))
            return Integer.valueOf(((String) value).trim());
        if (type.equals("BIGINT"))
            return Long.valueOf(((String) value).trim());
        if (type.equals("DECIMAL") || type.equals("NUMERIC"))
            return new BigDecimal(((String) value).trim());
        if (type.equals("FLOAT") || type.equals("REAL") || type.equals("DOUBLE"))
            return Double.valueOf(((String) value).trim());
        return value;
    }

    /**
     * The type with its SQL Server name, its size (a character or binary type's length, any other
     * type's precision) and decimal digits; a size of 0 or less, or a scale below 0, takes the
     * type's default.
     */
    public SqlTypeInfo map(int dataType, int length, int precision, int scale)
    {
        // For a type that isText accepts, the size is the length; for any other type it is the
        // precision. map(Types.DECIMAL, 0, 10, 2) gives size 10 and 2 decimal digits when DECIMAL
        // is not a text type.
        int size = ColumnSizes.isText(dataType) ? length : precision;
        // Sizes of zero or less and negative scales are replaced through ColumnSizes, so map(t, 0,
        // 0, -1) takes both size and decimal digits from the defaults; a scale of 0 is kept as 0.
        return new SqlTypeInfo(dataType, typeName(dataType), size <= 0 ? ColumnSizes.defaultSize(dataType) : size,
            scale < 0 ? ColumnSizes.defaultDecimalDigits(dataType) : scale);
    }

    private static String typeName(int dataType)
    {
        // FLOAT and DOUBLE share the name float, and codes not listed here, such as Types.CHAR or
        // Types.NVARCHAR, fall through to sql_variant.
        switch (dataType)
        {
        case Types.BIGINT: return "bigint";
        case Types.INTEGER: return "int";
        case Types.SMALLINT: return "smallint";
        case Types.TINYINT: return "tinyint";
        case Types.BOOLEAN: return "bit";
        case Types.DECIMAL: return "decimal";
        case Types.FLOAT: return "float";
        case Types.DOUBLE: return "float";
        case Types.REAL: return "real";
        case Types.DATE: return "date";
        case Types.TIME: return "time";
        case Types.TIMESTAMP: return "datetime2";
        case Types.VARCHAR: return "varchar";
        case Types.BINARY: return "binary";
        case Types.VARBINARY: return "varbinary";
        case Types.JAVA_OBJECT: return "table type";
        case 66647: return "uniqueidentifier";
        default: return "sql_variant";
        }
    }

    /** A number as it is, any other value as trimmed text */
    public Object normalize(Object value)
    {
        // Null is returned as null; any value that is not a Number goes through toString before
        // trimming, so a Date becomes its trimmed text form.
        return value == null || value instanceof Number ? value : value.toString().trim();
    }

    /**
     * A number or its text as the Java type of an INTEGER (4) or BIGINT (-5), any other type's
     * value as it is.
     */
    public Object parse(Object value, int dataType, int scale)
    {
        // Null values, and values of every type other than INTEGER and BIGINT, pass through
        // whatever their class.
        if (value == null || (dataType != Types.INTEGER && dataType != Types.BIGINT))
            return value;
        // A Number is narrowed with longValue, which drops any fraction (3.9 becomes 3). Other
        // values go untrimmed through Long.parseLong on their toString, so " 7" or "7.0" throws
        // NumberFormatException.
        long number = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
        // The (int) cast keeps only the low 32 bits, so an INTEGER value of 4294967297 becomes 1
        // rather than failing.
        return dataType == Types.INTEGER ? (Object) Integer.valueOf((int) number) : (Object) Long.valueOf(number);
    }
}
