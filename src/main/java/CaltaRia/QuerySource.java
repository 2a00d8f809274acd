package CaltaRia;

/**
 * A source whose rows a query gives, with the columns it sets; SqlTextBuilder writes its query and column names.
 */
interface QuerySource extends Sink
{
    Sink getQuery();
}
