package CaltaRia;

/**
 * An operand that is a list of columns, (a, b).
 */
interface ColumnListOperand
{
    /** The columns as the table reads them, or null when one is not its */
    Expression[] getColumns(DerivedTable table);
}
