package CaltaRia;

/**
 * Rows the driver reads or computes itself, one at a time.
 */
interface RowSource
{
    /** The columns of each row */
    public abstract ColumnMetadata[] getFields() throws Exception;

    /** Moves to the next row; false when there is none */
    public abstract boolean next() throws Exception;

    /** The value of column i (from 0) of the current row */
    public abstract Object getValue(int i) throws Exception;
}
