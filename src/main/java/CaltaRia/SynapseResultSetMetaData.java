/*
 * Builds a ColumnInfo for every column spec of a result, once, at construction, and answers the
 * JDBC column questions from that array. describe turns each spec's raw type code and byte size
 * into a java.sql.Types value, a type name and a precision. It also reads nullability and
 * updatability from the spec's flag bits. Every indexed getter goes through column(), which turns
 * the 1-based JDBC index into an array slot and rejects indexes outside the result. The array is
 * never changed after the constructor, so every answer stays the same for the object's life.
 */
package CaltaRia;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;


/**
 * The columns of a result, described from their COLMETADATA with the java.sql.Types of
 * SynapseDatabaseMetaData's type mapping.
 */
class SynapseResultSetMetaData implements ResultSetMetaData
{
    /**
     * One entry per result column, in result order; slot 0 holds column 1.
     */
    private final ColumnInfo[] columns;

    SynapseResultSetMetaData(ColumnSpec[] specs) throws Exception
    {
        columns = new ColumnInfo[specs.length];
        // Ordinals are 1-based, as JDBC counts columns; with no specs the array is empty and every
        // indexed getter throws.
        for (int i = 0; i < specs.length; i++)
            columns[i] = describe(i + 1, specs[i]);
    }

    /**
     * Maps one column spec to its metadata: the type code picks the branch, and within a branch
     * the byte size often picks among several SQL types that share that code.
     */
    private static ColumnInfo describe(int ordinal, ColumnSpec column) throws Exception
    {
        RawType type = column.type;
        int size = (int) type.size;
        int dataType;
        String typeName;
        int precision = 0;
        switch (type.code)
        {
        case 38:
        case 48:
        case 52:
        case 56:
        case 127:
            // The size decides the width: 1, 2 and 4 bytes give tinyint, smallint and int, and any
            // other size falls to bigint. For example, size 2 gives SMALLINT, "smallint" and
            // precision 5.
            dataType = size == 1 ? Types.TINYINT : size == 2 ? Types.SMALLINT : size == 4 ? Types.INTEGER : Types.BIGINT;
            typeName = size == 1 ? "tinyint" : size == 2 ? "smallint" : size == 4 ? "int" : "bigint";
            precision = size == 1 ? 3 : size == 2 ? 5 : size == 4 ? 10 : 19;
            break;
        case 50:
        case 104:
            dataType = Types.BOOLEAN;
            typeName = "bit";
            precision = 1;
            break;
        case 59:
        case 62:
        case 109:
            // A 4-byte value is a real with precision 7; any other size is reported as float with
            // 15.
            dataType = size == 4 ? Types.FLOAT : Types.DOUBLE;
            typeName = size == 4 ? "real" : "float";
            precision = size == 4 ? 7 : 15;
            break;
        case 106:
        case 108:
            dataType = Types.DECIMAL;
            typeName = type.code == 106 ? "decimal" : "numeric";
            // Decimal and numeric take their precision from the type itself, not from the size.
            precision = type.precision;
            break;
        case 167:
        case 175:
        case 231:
        case 239:
            // Fixed and variable character types, single and double byte, all report VARCHAR and
            // differ only in type name, so a char column is not reported as CHAR.
            dataType = Types.VARCHAR;
            typeName = type.code == 167 ? "varchar" : type.code == 175 ? "char" : type.code == 231 ? "nvarchar" : "nchar";
            // Precision is in characters: for the two codes at or above 231 each character takes
            // two bytes, so a size of 100 gives 50. A size of 0xFFFF is reported as
            // Integer.MAX_VALUE.
            precision = size == 0xFFFF ? Integer.MAX_VALUE : type.code >= 231 ? size / 2 : size;
            break;
        case 165:
        case 173:
            dataType = type.code == 165 ? Types.VARBINARY : Types.BINARY;
            typeName = type.code == 165 ? "varbinary" : "binary";
            precision = size == 0xFFFF ? Integer.MAX_VALUE : size;
            break;
        case 36:
            dataType = 66647;
            typeName = "uniqueidentifier";
            // Precision 36 is the length of a uniqueidentifier written out as text with its
            // hyphens.
            precision = 36;
            break;
        case 40:
            // The date and time types report as precision a fixed character width, for example 10
            // for a date written as yyyy-mm-dd.
            dataType = Types.DATE;
            typeName = "date";
            precision = 10;
            break;
        case 41:
            dataType = Types.TIME;
            typeName = "time";
            precision = 8;
            break;
        case 42:
            dataType = Types.TIMESTAMP;
            typeName = "datetime2";
            precision = 27;
            break;
        case 43:
            dataType = Types.TIMESTAMP;
            typeName = "datetimeoffset";
            precision = 34;
            break;
        case 58:
        case 61:
        case 111:
            dataType = Types.TIMESTAMP;
            // A 4-byte value is a smalldatetime with precision 16; every other size is a datetime
            // with 23.
            typeName = size == 4 ? "smalldatetime" : "datetime";
            precision = size == 4 ? 16 : 23;
            break;
        default:
            // Unknown codes are described rather than rejected: type NULL, name "null" and
            // precision 0.
            dataType = Types.NULL;
            typeName = "null";
            break;
        }
        // Bit 0x1 of the flags marks a nullable column; without it the column reports
        // columnNoNulls, never columnNullableUnknown.
        int nullable = (column.flags & 0x1) != 0 ? columnNullable : columnNoNulls;
        // Only the integer, decimal and floating types count as numeric; bit, string, binary and
        // date types do not. isSigned returns this flag as it stands.
        boolean numeric = dataType == Types.DECIMAL || dataType == Types.INTEGER || dataType == Types.BIGINT || dataType == Types.SMALLINT
            || dataType == Types.TINYINT || dataType == Types.FLOAT || dataType == Types.DOUBLE;
        // Bits 0x0C hold the updatability; 0 is read-only.
        int readOnly = (column.flags & 0x0C) == 0 ? 1 : 0;
        return new ColumnInfo(ordinal, "", "", "", typeName, column.name, null, dataType, precision, type.scale, nullable, readOnly,
            false, false, false, false, true, false, numeric, column.name, null, null);
    }

    private ColumnInfo column(int column) throws SQLException
    {
        // Valid indexes run from 1 to the column count; 0 or count + 1 throws with SQLSTATE 07009
        // instead of an array index error.
        if (column < 1 || column > columns.length)
            throw new SQLException("The column index " + column + " is out of range.", "07009");
        return columns[column - 1];
    }

    @Override
    public int getColumnCount() throws SQLException
    {
        return columns.length;
    }

    @Override
    public String getColumnName(int column) throws SQLException
    {
        return column(column).getColumnName();
    }

    @Override
    public String getColumnLabel(int column) throws SQLException
    {
        // The label is the same as the column name.
        return column(column).getColumnName();
    }

    @Override
    public int getColumnType(int column) throws SQLException
    {
        return column(column).getDataType();
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException
    {
        return column(column).getTypeName();
    }

    @Override
    public int getPrecision(int column) throws SQLException
    {
        return column(column).getPrecision();
    }

    @Override
    public int getScale(int column) throws SQLException
    {
        return column(column).getScale();
    }

    @Override
    public int isNullable(int column) throws SQLException
    {
        return column(column).getNullable();
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException
    {
        // describe stores 1 for read-only and 0 otherwise, from the flag bits it reads.
        return column(column).getReadOnly() == 1;
    }

    @Override
    public boolean isSigned(int column) throws SQLException
    {
        return column(column).isNumeric();
    }

    @Override
    public boolean isSearchable(int column) throws SQLException
    {
        return column(column).isSearchable();
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException
    {
        // Display size reuses the precision, so a 0xFFFF-sized string column reports
        // Integer.MAX_VALUE and a datetime reports 23.
        return column(column).getPrecision();
    }

    @Override
    public String getTableName(int column) throws SQLException
    {
        // describe reads no table, schema or catalog from the column spec, so these three return
        // only the fixed arguments it passes to ColumnInfo.
        return column(column).getTable();
    }

    @Override
    public String getSchemaName(int column) throws SQLException
    {
        return column(column).getSchema();
    }

    @Override
    public String getCatalogName(int column) throws SQLException
    {
        return column(column).getCatalog();
    }

    // What the java.sql interface asks beyond the above is not supported.

    @Override
    public String getColumnClassName(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean isAutoIncrement(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean isCaseSensitive(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean isCurrency(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean isDefinitelyWritable(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean isWrapperFor(Class<?> arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean isWritable(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public <T> T unwrap(Class<T> arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
