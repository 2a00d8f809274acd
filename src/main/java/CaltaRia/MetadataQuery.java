/*
 * Subclasses implement build, producing a DataTable from the source, filter and columns fixed at
 * construction.
 */
package CaltaRia;

/**
 * A metadata listing that builds its table in memory: its source, its filter and the columns of
 * the table it builds.
 */
abstract class MetadataQuery
{
    protected final Object source;
    protected final Object filter;
    /**
     * The array is stored as passed, so later changes the caller makes to it show here.
     */
    protected final ColumnInfo[] columns;

    protected MetadataQuery(Object source, Object filter, ColumnInfo[] columns)
    {
        this.source = source;
        this.filter = filter;
        this.columns = columns;
    }

    public abstract DataTable build() throws Exception;
}
