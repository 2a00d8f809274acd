package CaltaRia;

/**
 * What the data of a schema node comes from.
 */
interface FeedDataSource
{
}
