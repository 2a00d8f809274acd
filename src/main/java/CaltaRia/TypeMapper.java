package CaltaRia;

import java.math.BigDecimal;

/**
 * Turns a value into the Java type of a column's SQL type: text into numbers for the numeric types.
 */
class TypeMapper
{
    public Object convert(Object value, ColumnDefinition column)
    {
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
}
