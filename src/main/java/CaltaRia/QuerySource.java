/*
 * A Sink that also yields the query giving its rows and the table it reads.
 */
package CaltaRia;

/**
 * A source whose rows a query gives, with the columns it sets; SqlTextBuilder writes its query and column names.
 * As the source of a sub-query condition, the table it reads.
 */
interface QuerySource extends Sink
{
    Sink getQuery();

    TableReference getTable();
}
