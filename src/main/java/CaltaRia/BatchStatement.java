/*
 * Subclasses supply the SQL through buildSql and drive execute. prepare turns that SQL into a
 * statement on the connection, and executeRows feeds the rows through addRow and flushBatch while
 * summing their counts.
 */
package CaltaRia;

import java.sql.PreparedStatement;
import java.util.Vector;

/**
 * Writes the rows of a DataTable into a table through one prepared statement, in JDBC batches of
 * batchSize rows (all in one when 0).
 */
abstract class BatchStatement
{
    protected final DbConnection conn;
    protected final Agent agent;
    protected final int batchSize;

    public BatchStatement(DbConnection conn, Agent agent, int batchSize)
    {
        this.conn = conn;
        this.agent = agent;
        this.batchSize = batchSize;
    }

    public abstract ExecutionResult execute(DataTable table, TableReference target, ColumnDefinition[] structure,
                                            Integer[] pos, QueryOptions options) throws Exception;

    protected abstract String buildSql(TableReference target, ColumnDefinition[] structure, Integer[] pos,
                                       QueryOptions options) throws Exception;

    protected PreparedStatement prepare(TableReference target, ColumnDefinition[] structure, Integer[] pos,
                                        QueryOptions options) throws Exception
    {
        // Nothing here closes the statement, so whoever calls prepare owns it.
        return conn.getConnection().prepareStatement(buildSql(target, structure, pos, options));
    }

    /**
     * Sets the row's values on the statement's markers in order, and adds them to its batch.
     */
    protected void addRow(PreparedStatement statement, Object[] data) throws Exception
    {
        // Markers are numbered from 1, so data[0] fills the first marker.
        for (int i = 0; i < data.length; i++)
            statement.setObject(i + 1, data[i]);
        statement.addBatch();
    }

    protected ExecutionResult flushBatch(PreparedStatement statement) throws Exception
    {
        ExecutionResult result = new ExecutionResult();
        // Counts below zero, such as JDBC's SUCCESS_NO_INFO and EXECUTE_FAILED, add nothing.
        for (int count : statement.executeBatch())
            result.rowCount += Math.max(count, 0);
        return result;
    }

    /**
     * Adds the table's rows from options.rowOffset on, each with the values of the source columns
     * that have a target (pos[i] != -1), and flushes every batchSize rows and at the end.
     */
    protected ExecutionResult executeRows(PreparedStatement statement, DataTable table, ColumnDefinition[] structure,
                                          Integer[] pos, QueryOptions options) throws Exception
    {
        ExecutionResult result = new ExecutionResult();
        int added = 0;
        for (int row = options.rowOffset; row < table.getRowCount(); row++)
        {
            Vector<Object> data = new Vector<Object>();
            // Values keep the order of the source columns, so the SQL's markers must list the
            // mapped columns in that order; each value comes from source column i, not from
            // pos[i].
            for (int i = 0; i < pos.length; i++)
            {
                if (pos[i].intValue() != -1)
                    data.add(table.getValue(row, i));
            }
            addRow(statement, data.toArray());
            // With 5 rows and batchSize 2, batches run after rows 2 and 4, and the last row goes
            // out in the final flush.
            if (batchSize > 0 && ++added % batchSize == 0)
                result.rowCount += flushBatch(statement).rowCount;
        }
        // The final flush also runs when the last batch has already gone out; that empty batch
        // gives no counts.
        result.rowCount += flushBatch(statement).rowCount;
        return result;
    }
}
