/*
 * Answers, for each table and function call, whether the call is kept whole.
 */
package CaltaRia;

/**
 * Decides which function calls of a select list are written as calls for the table, rather than
 * as the columns they read.
 */
interface ColumnFilter
{
    boolean accepts(TableReference table, FunctionCall function);
}
