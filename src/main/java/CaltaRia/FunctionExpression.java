/*
 * Base of the function nodes used while a query's types are resolved. It keeps the column set, the
 * name and the argument expressions, links back to the query's expression through source, and
 * leaves resolveType to each subclass.
 */
package CaltaRia;

import java.util.List;

/**
 * A function over arguments as the type of its value is resolved, standing for an expression of
 * the query (its source).
 */
abstract class FunctionExpression
{
    protected final ColumnSet columns;
    protected final String name;
    /**
     * Set only through setSource after construction, so it stays null until then.
     */
    protected Object source;
    private final List<ParameterExpression> arguments;

    protected FunctionExpression(ColumnSet columns, String name, List<ParameterExpression> arguments)
    {
        this.columns = columns;
        this.name = name;
        this.arguments = arguments;
    }

    public void setSource(Object source)
    {
        this.source = source;
    }

    public int getArgumentCount()
    {
        return arguments.size();
    }

    public ParameterExpression getArgument(int i)
    {
        // Throws IndexOutOfBoundsException for any i outside 0 to getArgumentCount() - 1.
        return arguments.get(i);
    }

    /**
     * Each function works out its result type from its arguments and the given context.
     */
    public abstract SqlTypeInfo resolveType(ExpressionContext context) throws Exception;
}
