/*
 * Keeps the FunctionSelector a function was built with in catalog and passes its name, result type
 * and argument bounds on to AbstractFunction.
 */
package CaltaRia;

/**
 * A function that looks up the tables of the database it runs for.
 */
abstract class ScriptFunction extends AbstractFunction
{
    protected final FunctionSelector catalog;

    public ScriptFunction(FunctionSelector selector, String name, int resultType, int minArgs, int maxArgs)
    {
        super(name, resultType, minArgs, maxArgs);
        this.catalog = selector;
    }
}
