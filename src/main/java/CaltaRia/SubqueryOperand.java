/*
 * Lets an operator read a sub-query's result either as rows of expressions or as IN text.
 */
package CaltaRia;

import java.util.List;

/**
 * An operand that is a sub-query: its rows as literals, or the IN text it goes to the source as.
 */
interface SubqueryOperand
{
    List<List<Expression>> getRows() throws Exception;

    /** "IN (...)" as the source reads it, or null when there is none */
    String getInExpression();
}
