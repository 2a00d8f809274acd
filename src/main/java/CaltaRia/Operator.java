/*
 * A plan step that is evaluated against an EvalContext, either once or again for each row, and
 * returns an Operator carrying the result.
 */
package CaltaRia;

/**
 * A step of a query plan, and the value it evaluates to.
 */
interface Operator
{
    /** The columns of the value, or -99 while they are not known */
    int getColumnCount();

    Operator evaluate(EvalContext context) throws Exception;

    /** Evaluates again for the next row */
    Operator evaluateAgain(EvalContext context) throws Exception;

    int compareTo(Operator op);
}
