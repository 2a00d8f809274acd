package CaltaRia;

/**
 * A table whose rows a query gives; SqlTextBuilder writes its query and column names.
 */
interface TableSource extends Sink
{
    Sink getQuery();
}
