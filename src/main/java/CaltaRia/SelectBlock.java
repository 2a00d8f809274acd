/*
 * Declares only read accessors; an implementation supplies the source, grouping clauses and
 * ordering.
 */
package CaltaRia;

/**
 * One SELECT block of a plan: the source it reads, its GROUP BY with HAVING, and its ORDER BY.
 */
interface SelectBlock
{
    RowSource getFrom();

    Clauses getGroupBy();

    Expression getOrderBy();
}
