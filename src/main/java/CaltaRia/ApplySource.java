/*
 * Declares only accessors: a plan reads its input rows, join type, condition and added values
 * through them.
 */
package CaltaRia;

/**
 * A source of a plan that applies expressions to each row of its input: the condition of its join
 * type, and the values it adds.
 */
interface ApplySource extends RowSource
{
    RowSource getInput();

    String getJoinType();

    Expression getCondition();

    Expression getExtra();
}
