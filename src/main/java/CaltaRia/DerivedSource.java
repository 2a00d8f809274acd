/*
 * A row source whose rows come from the inner query that getInner returns.
 */
package CaltaRia;

/**
 * A source of a plan whose rows a query in FROM gives (a derived table).
 */
interface DerivedSource extends RowSource
{
    SqlNode getInner();
}
