/*
 * Wraps the input column metadata that ProjectionSource.prepare reads and expands * against; the
 * array is stored and returned as given.
 */
package CaltaRia;

/**
 * The columns of the rows a projection reads, which its expressions may name.
 */
class Projection
{
    private final ColumnMetadata[] fields;

    public Projection(ColumnMetadata[] fields)
    {
        this.fields = fields;
    }

    public ColumnMetadata[] getFields()
    {
        return fields;
    }
}
