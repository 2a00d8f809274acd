/*
 * Carries the column specs of a result as a token whose type code, passed to Base, is 129.
 */
package CaltaRia;

/**
 * COLMETADATA (129): the columns of the rows that follow.
 */
class ColumnMetadataToken extends Base
{
    public final ColumnSpec[] columns;

    public ColumnMetadataToken(ColumnSpec[] columns)
    {
        super(129);
        this.columns = columns;
    }
}
