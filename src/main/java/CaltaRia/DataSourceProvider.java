/*
 * Pairs a node's data source with a way to fetch its rows.
 */
package CaltaRia;

/**
 * A node that gives the data source it reads and its rows.
 */
interface DataSourceProvider
{
    FeedDataSource getDataSource();

    RowSource getRows() throws Exception;
}
