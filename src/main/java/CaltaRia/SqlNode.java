/*
 * Lets a Visitor walk a query tree; accept may throw anything.
 */
package CaltaRia;

/**
 * A query: a SELECT, or SELECTs joined by a set operation.
 */
interface SqlNode
{
    void accept(Visitor visitor) throws Exception;
}
