/*
 * A caller positions the cursor with moveTo before reading, since getValue takes only a column
 * index and a type; every method may throw, and close ends the use of the result.
 */
package CaltaRia;

/**
 * A result of the driver as a cursor reads it: its columns, a move to a row by its index, and a
 * value of the current row as a java.sql.Types type. A row or column that is not there throws
 * ColumnNotFoundException.
 */
interface SqlResultSet
{
    ColumnMetadata[] getColumns() throws Exception;

    boolean isOpen() throws Exception;

    void moveTo(int index) throws Exception;

    Object getValue(int index, int type) throws Exception;

    void close() throws Exception;
}
