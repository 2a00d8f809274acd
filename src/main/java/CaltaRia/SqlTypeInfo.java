package CaltaRia;

/**
 * A column type as the metadata listings report it: java.sql.Types code, type name, size and
 * decimal digits.
 */
class SqlTypeInfo
{
    public final int dataType;
    public final String typeName;
    public final int columnSize;
    public final int decimalDigits;

    SqlTypeInfo(int dataType, String typeName, int columnSize, int decimalDigits)
    {
        this.dataType = dataType;
        this.typeName = typeName;
        this.columnSize = columnSize;
        this.decimalDigits = decimalDigits;
    }
}
