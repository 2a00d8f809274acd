/*
 * from must be called before build, which returns the source's clone as an Object for the caller
 * to cast.
 */
package CaltaRia;

/**
 * Builds a copy of an expression and of the nodes under it.
 */
class ExpressionBuilder
{
    private Expression source;

    public ExpressionBuilder from(Expression source)
    {
        this.source = source;
        return this;
    }

    public Object build()
    {
        return source.clone();
    }
}
