package CaltaRia;

/**
 * The query a sub-query condition reads from.
 */
interface QuerySource
{
    TableReference getTable();
}
