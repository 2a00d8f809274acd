/*
 * Delegating Accessor: a subclass overrides get and reaches the wrapped accessor through access.
 */
package CaltaRia;

/**
 * Passes reads on to the accessor it wraps.
 */
class AccessorBase implements Accessor
{
    protected final Accessor access;

    public AccessorBase(Accessor access)
    {
        this.access = access;
    }

    @Override
    public Object get() throws Exception
    {
        return access.get();
    }
}
