/*
 * An abstract cursor the script engine drives: it asks for the column names or an index by name,
 * moves with moveTo, then reads each column of that row by index, as text or as bytes.
 */
package CaltaRia;

/**
 * Rows that the script engine reads one at a time: the column names, a move to a row by its
 * index, and each value as text or bytes.
 */
abstract class RowCursor
{
    /** The index of the named column, -1 when there is none */
    public abstract int findColumn(String name);

    public abstract boolean isOpen();

    public abstract String[] getColumnNames();

    public abstract int getRowCount() throws ExecException;

    /** Moves to the row of the index; false when there is no such row */
    public abstract boolean moveTo(int index) throws ExecException;

    /**
     * Both readers take the column index as findColumn gives it and read the row the last moveTo
     * reached.
     */
    public abstract String getString(int index) throws ExecException;

    /** Reads up to maxSize bytes of the column's value into the buffer at offset; the count read */
    public abstract int readBytes(int index, byte[] buffer, int offset, int maxSize) throws ExecException;

    public abstract void close() throws ExecException;
}
