/*
 * Reports the name, numeric type code and type name of a column.
 */
package CaltaRia;

/**
 * A column as a query names it: its name and SQL type.
 */
interface ColumnDef
{
    String getName();

    /** The java.sql.Types code */
    int getType();

    String getTypeName();
}
