/*
 * Collects statements for a batch in one of two modes, which cannot be mixed: plain SQL text
 * through addSql, or one prepared statement with many parameter sets through addParams. Added
 * items are grouped into SqlBatch or PreparedBatch chunks of batchSize. execute runs every chunk
 * in order and files each result row into updateCounts or errors at a running index. reset empties
 * the object so a new batch can start.
 */
package CaltaRia;

import java.util.ArrayList;

/*package-private*/ final class BatchOperation implements BatchExecutor
{

	private final TdsConnection connection;
	private final TdsProtocol protocol;
	private final ConnectionOptions options;
	private final ParameterFactory parameterFactory;
	private int[] updateCounts;
	private Exception[] errors;
	/**
	 * The statement that addParams is batching; non-null means prepared mode is active.
	 */
	private SqlStatement preparedMode;
	private ArrayList<PreparedBatch> paramBatches;
	private ArrayList<SqlBatch> sqlBatches;
	/**
	 * Items added since the last reset; it drives chunking and sizes the result arrays.
	 */
	private int count;
	/**
	 * Next slot filled by collectResults, running across all chunks.
	 */
	private int index;
	private int batchSize;

	public BatchOperation(TdsConnection connection, ParameterFactory parameterFactory, TdsProtocol protocol, ConnectionOptions options) {
		this.connection = connection;
		this.parameterFactory = parameterFactory;
		this.protocol = protocol;
		this.options = options;
		this.batchSize = this.options.getSettings().batchSize;
	}

	@Override
	public void addSql(SqlStatement sql) throws Exception {
		if (this.preparedMode != null) {
			throw new ExecException( "TDSBatchOperationImpl","prepare mode not allow mixed SQL");
		}
		if (this.sqlBatches == null) {
			this.sqlBatches = new ArrayList<SqlBatch>();
			SqlBatch batch = new SqlBatch(this.protocol, this.options, sql.getSql()+"");
			this.sqlBatches.add(batch);
		}else {
			// A new chunk starts each time count is a multiple of batchSize. With batchSize 2,
			// items 0 and 1 share one SqlBatch and item 2 opens the next. With batchSize 0 or
			// less, everything goes into one batch.
			if (this.batchSize > 0  && this.count % this.batchSize == 0) {
				SqlBatch batch = new SqlBatch(this.protocol, this.options, sql.getSql()+"");
				this.sqlBatches.add(batch);
			} else {
				this.sqlBatches.get(this.sqlBatches.size() - 1).append(sql.getSql()+"", true);
			}
		}
		this.count++;
	}

	@Override
	public void addParams(SqlStatement sql, ParameterSet params) throws Exception {
		if (this.sqlBatches != null) {
			throw new ExecException( "TDSBatchOperationImpl","mixed SQL mode not allow prepare param");
		}
		// Compared by reference: a different SqlStatement object discards everything added so far
		// before batching restarts.
		if (this.preparedMode != null && this.preparedMode != sql) {
			this.reset();
		}
		if (this.paramBatches == null) {
			this.preparedMode = sql;
			this.paramBatches = new ArrayList<PreparedBatch>();
			PreparedBatch batch = new PreparedBatch(this.protocol, this.options, this.parameterFactory, sql);
			// Each new chunk is prepared from the parameter set that opens it.
			batch.prepare(params);
			batch.addBatch(params);
			this.paramBatches.add(batch);
		}else {
			if (this.batchSize > 0 && this.count % this.batchSize == 0) {
				PreparedBatch batch = new PreparedBatch(this.protocol, this.options, this.parameterFactory, sql);
				batch.prepare(params);
				batch.addBatch(params);
				this.paramBatches.add(batch);
			}else {
				this.paramBatches.get(this.paramBatches.size() - 1).addBatch(params);
			}
		}
		this.count++;
	}

	@Override
	public void reset() throws Exception {
		this.preparedMode = null;
		this.paramBatches = null;
		this.sqlBatches = null;
		this.count = 0;
		this.index = 0;
		this.updateCounts = null;
		this.errors = null;
	}

	@Override
	public int[] execute() throws Exception {
		// Arrays are sized to the item count, so a slot filled as an error keeps 0 in
		// updateCounts, and a successful one keeps null in errors.
		this.updateCounts = new int[this.count];
		this.errors = new Exception[this.count];
		if ((this.preparedMode != null) && (this.paramBatches != null)) {
			for (PreparedBatch batch : this.paramBatches) {
				BatchResult result = batch.execute();
				this.collectResults(result);
			}
		}else if (this.sqlBatches != null) {
			for (SqlBatch batch : this.sqlBatches) {
				BatchResult result = batch.execute();
				this.collectResults(result);
			}
		}
		return this.updateCounts;
	}
	
	private void collectResults(BatchResult resultSet) throws Exception {
		while (resultSet.next()) {
			if (resultSet.isError()) {
				this.errors[this.index++] = new ExecException( "TDSBatchOperationImpl", resultSet.getErrorMessage());
			}else {
				this.updateCounts[this.index++] = resultSet.getUpdateCount();
			}
		}
		resultSet.close();
	}

	@Override
	public int getUpdateCount(int index) {
		if (this.updateCounts != null) {
			// Returns 0 before execute; an index outside 0..count-1 throws.
			return this.updateCounts[index];
		}else {
			return 0;
		}
	}

	@Override
	public Exception getError(int index) {
		if ( this.errors!= null) {
			return this.errors[index];
		}else {
			return null;
		}
	}

	@Override
	public int getSize() {
		return this.count;
	}
}
