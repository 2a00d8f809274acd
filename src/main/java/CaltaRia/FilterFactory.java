/*
 * Always returns null for any statement and query, so callers get no row filter and read every
 * row.
 */
package CaltaRia;

/**
 * The filter of a table's rows before they are read. The WHERE of a statement is evaluated by
 * its projection over the rows read, so no rows are filtered before: there is none.
 */
class FilterFactory
{
    public static RowFilter create(ExecPlan statement, BaseQuery query)
    {
        return null;
    }
}
