package CaltaRia;

/**
 * How rows are read for a statement: the first row to take.
 */
class QueryOptions implements Cloneable
{
    public int rowOffset;
    /** The query whose select list and WHERE a projection evaluates */
    public SelectQuery query;

    @Override
    public QueryOptions clone()
    {
        try
        {
            return (QueryOptions) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
