/*
 * Fills in a default size, precision and scale for a java.sql.Types code wherever the caller
 * passes null.
 */
package CaltaRia;

import java.sql.Types;

/**
 * Sizes of the SQL types.
 */
class SqlTypes
{
    /**
     * The column size, precision and decimal digits of a java.sql.Types code, where the size,
     * precision and scale given are null; a dialect that has none uses T-SQL's.
     */
    public static int[] getTypeDetails(Object dialect, int sqlType, Integer size, Integer precision, Integer scale, boolean unicode)
    {
        int columnSize;
        switch (sqlType)
        {
        case Types.INTEGER: columnSize = 10; break;
        case Types.BIGINT: columnSize = 19; break;
        case Types.DOUBLE: columnSize = 15; break;
        case Types.TIMESTAMP: columnSize = 27; break;
        case Types.TIME: columnSize = 16; break;
        case Types.VARCHAR: columnSize = 4000; break;
        default: columnSize = 0;
        }
        // A value the caller gives always wins over its default; VARCHAR with all three null gives
        // {4000, 0, 0}, TIMESTAMP gives {27, 27, 7}, and an unlisted type gives {0, 0, 0}.
        return new int[] { size != null ? size : columnSize, precision != null ? precision : sqlType == Types.VARCHAR ? 0 : columnSize,
            scale != null ? scale : sqlType == Types.TIMESTAMP || sqlType == Types.TIME ? 7 : 0 };
    }
}
