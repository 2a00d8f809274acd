/*
 * Holds a resolved type's code and sizes as final fields; dataType always equals sqlType.
 */
package CaltaRia;

/**
 * A resolved SQL type: its java.sql.Types code (also as dataType), its name where the metadata
 * listings give one, column size, precision and decimal digits.
 */
class SqlTypeInfo
{
    public final int sqlType;
    public final int dataType;
    public final String typeName;
    public final int columnSize;
    public final int precision;
    public final int decimalDigits;

    public SqlTypeInfo(int sqlType, int columnSize, int precision, int decimalDigits)
    {
        // Leaves typeName null.
        this(sqlType, null, columnSize, precision, decimalDigits);
    }

    SqlTypeInfo(int dataType, String typeName, int columnSize, int decimalDigits)
    {
        // Precision is taken from columnSize: (Types.DECIMAL, "DECIMAL", 10, 2) gives precision 10
        // and decimalDigits 2.
        this(dataType, typeName, columnSize, columnSize, decimalDigits);
    }

    private SqlTypeInfo(int sqlType, String typeName, int columnSize, int precision, int decimalDigits)
    {
        this.sqlType = sqlType;
        this.dataType = sqlType;
        this.typeName = typeName;
        this.columnSize = columnSize;
        this.precision = precision;
        this.decimalDigits = decimalDigits;
    }
}
