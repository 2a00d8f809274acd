/*
 * Joined source seen as a Sink: it exposes the query whose rows it gives and the two RowSources it
 * joins.
 */
package CaltaRia;

/**
 * A joined source whose rows a query gives; SqlTextBuilder writes its query and column names.
 */
interface JoinSource extends Sink
{
    Sink getQuery();

    /** The two sources a plan joins */
    RowSource getLeft();

    RowSource getRight();
}
