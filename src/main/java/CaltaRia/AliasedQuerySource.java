/*
 * A query placed under an alias, handed out as a Sink through getQuery.
 */
package CaltaRia;

/**
 * A query that stands under an alias; SqlTextBuilder writes its query and column names.
 */
interface AliasedQuerySource extends Sink
{
    Sink getQuery();
}
