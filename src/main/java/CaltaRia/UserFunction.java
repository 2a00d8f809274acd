/*
 * A named function: getName gives its SQL name and evaluate computes the result from the argument
 * values.
 */
package CaltaRia;

/**
 * A function a query calls by its SQL name.
 */
interface UserFunction
{
    String getName();

    Object evaluate(EvalContext context, Object[] args) throws Exception;
}
