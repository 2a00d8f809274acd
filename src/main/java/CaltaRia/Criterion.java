/*
 * The base of all conditions, exposing the two operands of a comparison or a join.
 */
package CaltaRia;

/**
 * A condition: a comparison, or conditions joined by AND or OR.
 */
abstract class Criterion extends Expression
{
    public abstract Expression getLeft();

    public abstract Expression getRight();
}
