/*
 * Keeps the given object and returns that same reference from getSource.
 */
package CaltaRia;

/**
 * A value as given.
 */
class BaseValue
{
    protected final Object source;

    public BaseValue(Object source)
    {
        this.source = source;
    }

    public Object getSource()
    {
        return source;
    }
}
