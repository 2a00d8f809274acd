/*
 * Inserts the rows of a DataTable into a target table in batches. It uses a bulk copy when the
 * connection provides one, and otherwise uses a parameterized INSERT built by buildSql. execute
 * prepares the statement, sets up the bulk copy, locks the target table and passes the rows to
 * executeRows. The addRow and flushBatch overrides route each row by whether bulkCopy is set: to
 * the prepared statement, or into pendingRows, which is written as one table per flush. bulkCopy
 * and pendingRows are per-instance state set during execute and read by these hooks.
 */
package CaltaRia;

import java.sql.PreparedStatement;
import java.util.Vector;

class BulkInsertStatement extends BatchStatement {
	/**
	 * Replaced on every execute call; null means the connection returned no bulk copy, so the
	 * inherited statement batching is used.
	 */
	private BulkCopy bulkCopy;
    /**
     * Rows buffered in bulk mode since the last flush, each a Vector of column values in the order
     * addRow received them; created on the first buffered row.
     */
    private Vector<Vector> pendingRows;

	/**
	 * Constructor
	 * 
	 * @param conn
	 * @param agent
	 * @param batchSize
	 */
	public BulkInsertStatement(DbConnection conn, Agent agent, int batchSize) {
		super(conn, agent, batchSize);
	}

	@Override
    public ExecutionResult execute(DataTable table, TableReference target,
                                        ColumnDefinition[] structure, Integer[] pos, QueryOptions options) throws Exception {
		PreparedStatement statement = null;
        ExecutionResult res = null;
        try {
			// The connection lock is held across preparation, bulk copy setup and the whole row
			// loop, so other code synchronizing on the same lock waits until every row is sent.
			synchronized (this.conn.getLock()) {
				statement = prepare(target, structure, pos, options);

				// The clone keeps the caller's options unchanged; for example, a rowOffset of -3
				// becomes 0 only in affectOptions, which is what executeRows receives.
				QueryOptions affectOptions = options.clone();
				// negative values are reset to zero
				if (affectOptions.rowOffset < 0) {
					affectOptions.rowOffset = 0;
				}
				
				// The bulk copy is created from the original options rather than the adjusted
				// clone.
				bulkCopy = conn.createBulkCopy(options);
				if (bulkCopy != null) {
					bulkCopy.setTable(target);
					// Column mappings come from the same structure/pos pair that buildSql uses, so
					// both paths map the same columns.
					bulkCopy.setColumnMappings(ColumnMapping.create(structure, pos));
					if (agent != null) {
						agent.log(5, "[ |Q-Id]\t[{1}|{2}] [Insert Mode] ", "Use the BulkCopy mode to insert data to table {0}", new String[] { bulkCopy.getTableName(), "SQL ", "Bulk  " }, "SQL ", "Bulk  ");
					}
				}

				try {
					// The table lock is released in the finally block even when executeRows
					// throws; the statement is closed afterwards, in the outer finally, once the
					// connection lock is released.
					this.conn.lockTable(target);
					res = executeRows(statement, table, structure, pos, affectOptions);
				} finally {
					this.conn.unlockTable(target);
				}
			}
		} finally {
			if (statement != null) {
				statement.close();
			}
		}

        // A null result is replaced by an empty ExecutionResult, so callers never receive null.
        return res != null ? res : new ExecutionResult();
	}

	@Override
	protected String buildSql(TableReference target,
			ColumnDefinition[] structure, Integer[] pos, QueryOptions options) throws Exception {
        // Parameter names follow the structure index i, not the count of columns added, so skipped
        // columns leave gaps in the numbering.
        ColumnList columns = new ColumnList();
		// Add columns
		for (int i = 0; i < structure.length; i++) {
			// A pos entry of -1 skips that column; with pos {0, -1, 2} the insert gets
			// structure[0] bound to @p1 and structure[2] bound to @p3.
			if (pos[i].intValue() != -1) {
				columns.add(new ColumnExpression(structure[pos[i].intValue()].getName(), new Parameter("@p" + (i + 1))));
			}
		}

		// The statement is described as an object and the connection renders it into its own SQL
		// text.
		InsertStatement sqlInsert = new InsertStatement(null);
		sqlInsert.setTable(target);
		sqlInsert.setColumns(columns);

		return conn.toSql(sqlInsert);
	}

	@Override
	protected void addRow(PreparedStatement statement, Object[] data) throws Exception {
		// In bulk mode nothing is sent here; each value of data is copied into a new Vector, so
		// later changes to the caller's array do not affect buffered rows.
		if (bulkCopy == null) {
			super.addRow(statement, data);
		} else {
			if (pendingRows == null) {
                pendingRows = new Vector();
			}

            Vector rowData = new Vector();
			for (int i = 0; i < data.length; i++) {
				rowData.add(data[i]);
			}

			pendingRows.add(rowData);
		}
	}

	@Override
    protected ExecutionResult flushBatch(PreparedStatement statement) throws Exception {
		// Without a bulk copy the inherited flush runs unchanged.
		if (bulkCopy == null) {
			return super.flushBatch(statement);
		} else {
			try {
                ExecutionResult res = new ExecutionResult();
				// An empty or absent buffer writes nothing and returns an empty result.
				if (pendingRows != null && pendingRows.size() > 0) {
                    // The buffered rows are turned into a DataTable using the bulk copy's columns
                    // and streamed to the server through a TableReader.
                    DataTable table = new TableBuilder(this.conn.typeMapper, null).addRows(bulkCopy.getColumns(), pendingRows).build();
                    TableReader stream = new TableReader(table, this.conn.getOptions());
					bulkCopy.write(stream);

					// rowCount is the number of buffered rows written, and the buffer is cleared
					// only after write returns, so rows stay buffered if the write throws.
					res.rowCount = pendingRows.size();
					pendingRows.clear();
				}

				return res;
			} catch (Throwable e) {
				throw e;
			}
		}
	}
}
