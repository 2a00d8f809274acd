/*
 * Holds mutable options that are shared by reference unless cloned; clone is shallow, so the copy
 * shares the same query object.
 */
package CaltaRia;

/**
 * How rows are read for a statement: the first row to take.
 */
class QueryOptions implements Cloneable
{
    /**
     * 0 by default, so no rows are skipped; ProjectionSource skips this many qualifying rows.
     */
    public int rowOffset;
    /** The query whose select list and WHERE a projection evaluates */
    public SelectQuery query;
    /** Whether a join hands the values of one table's column on as a filter of the other's rows */
    public boolean valuePropagation;

    public boolean isValuePropagationEnabled()
    {
        return valuePropagation;
    }

    @Override
    public QueryOptions clone()
    {
        try
        {
            return (QueryOptions) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // This cannot happen, since the class is Cloneable; the wrap only satisfies the
            // checked exception.
            throw new IllegalStateException(e);
        }
    }
}
