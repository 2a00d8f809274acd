/*
 * Wraps a JDBC statement and its result set: readRows drains the cursor into arrays, skipping rows
 * before the offset and rows the filter rejects, and close releases the statement.
 */
package CaltaRia;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows a statement run by the Executor gave.
 */
class Result
{
    private final Statement statement;
    private final ResultSet rows;
    private final int offset;
    private final RowFilter filter;

    public Result(Statement statement, ResultSet rows, int offset, RowFilter filter)
    {
        this.statement = statement;
        this.rows = rows;
        this.offset = offset;
        this.filter = filter;
    }

    public int getColumnCount() throws Exception
    {
        return rows.getMetaData().getColumnCount();
    }

    /** The rows left, from the offset on, each as its column values */
    public List<Object[]> readRows() throws Exception
    {
        List<Object[]> list = new ArrayList<Object[]>();
        for (int n = 0; rows.next(); n++)
        {
            // The column count is read from the metadata for each row; JDBC numbers columns from
            // 1, hence i + 1.
            Object[] row = new Object[getColumnCount()];
            for (int i = 0; i < row.length; i++)
                row[i] = rows.getObject(i + 1);
            // The offset counts every row read, before filtering: with offset 2 and five rows,
            // rows 3 to 5 are offered to the filter.
            if (n >= offset && (filter == null || filter.accept(row)))
                list.add(row);
        }
        return list;
    }

    public void close() throws Exception
    {
        // Under JDBC, closing the statement also closes its result set.
        statement.close();
    }
}
