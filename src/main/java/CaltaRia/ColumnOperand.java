/*
 * Lets the query code learn which table and column name a source column has, and whether its value
 * is known early.
 */
package CaltaRia;

/**
 * An operand that is a column of a table of the source.
 */
interface ColumnOperand
{
    TableReference getTable();

    String getColumnName();

    /** Whether its value is known before the rows are read */
    boolean hasValue();
}
