package CaltaRia;

/**
 * A sub-query operand whose rows have several columns, compared with a list of columns.
 */
interface RowSubqueryOperand extends SubqueryOperand
{
}
