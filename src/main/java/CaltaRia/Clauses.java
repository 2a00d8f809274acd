/*
 * Pairs two expressions, read back through getLeft and getRight.
 */
package CaltaRia;

/**
 * Two clauses of a SELECT block that go together, such as GROUP BY and HAVING.
 */
interface Clauses
{
    Expression getLeft();

    Expression getRight();
}
