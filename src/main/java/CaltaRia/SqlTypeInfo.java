package CaltaRia;

/**
 * A resolved SQL type: its java.sql.Types code, column size, precision and decimal digits.
 */
class SqlTypeInfo
{
    public final int sqlType;
    public final int columnSize;
    public final int precision;
    public final int decimalDigits;

    public SqlTypeInfo(int sqlType, int columnSize, int precision, int decimalDigits)
    {
        this.sqlType = sqlType;
        this.columnSize = columnSize;
        this.precision = precision;
        this.decimalDigits = decimalDigits;
    }
}
