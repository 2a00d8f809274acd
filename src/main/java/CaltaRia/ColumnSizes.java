/*
 * Maps java.sql.Types codes to default sizes and decimal digits, and sizesFor combines these with
 * texts from metadata into length, precision and scale. isText decides whether precision follows
 * the given length or the type's default.
 */
package CaltaRia;

import java.sql.Types;

/**
 * Default sizes of the java.sql.Types: the column size (digits of a number, characters of a date
 * or time text, bytes of a binary value) and the decimal digits.
 */
final class ColumnSizes
{
    public static int defaultSize(int type)
    {
        // Any type not listed, character and binary types included, gets 8000.
        switch (type)
        {
        case Types.BOOLEAN:
        case Types.BIT:
            return 1;
        case Types.TINYINT:
            return 3;
        case Types.SMALLINT:
            return 5;
        case Types.INTEGER:
            return 10;
        case Types.BIGINT:
            return 19;
        case Types.REAL:
            return 7;
        case Types.FLOAT:
        case Types.DOUBLE:
            return 15;
        case Types.DECIMAL:
        case Types.NUMERIC:
            return 38;
        case Types.DATE:
            return 10;
        case Types.TIME:
            return 16;
        case Types.TIMESTAMP:
            return 27;
        case 66647:
            return 36;
        default:
            return 8000;
        }
    }

    /**
     * Only TIME and TIMESTAMP have fractional digits by default, 7; every other type has 0.
     */
    public static int defaultDecimalDigits(int type)
    {
        switch (type)
        {
        case Types.TIME:
        case Types.TIMESTAMP:
            return 7;
        default:
            return 0;
        }
    }

    /**
     * Length, precision and scale from the texts given, a text that is not a number giving the
     * default: a character or binary type's precision is its length, any other type's its
     * default size.
     */
    public static int[] sizesFor(int type, String length, String scale)
    {
        // Example: VARCHAR with length "50" gives size 50, while an unparsable length for
        // TIMESTAMP falls back to 27.
        int size = Platform.toInt(length, defaultSize(type));
        // For a non-text type the given length never reaches precision: INTEGER with length "4"
        // and no scale yields {4, 10, 0}, VARCHAR with "50" yields {50, 50, 0}, and TIMESTAMP with
        // neither yields {27, 27, 7}.
        return new int[] { size, isText(type) ? size : defaultSize(type), Platform.toInt(scale, defaultDecimalDigits(type)) };
    }

    /** Character and binary types, whose size is a length */
    public static boolean isText(int type)
    {
        switch (type)
        {
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            return true;
        default:
            return false;
        }
    }
}
