/*
 * Declares only: two ways to add work, a reset, an execute that returns counts, and reads of
 * counts and errors by index.
 */
package CaltaRia;

/**
 * Runs the statements of a JDBC batch: plain SQL, or the parameter sets of one prepared statement.
 */
interface BatchExecutor
{
    void addSql(SqlStatement sql) throws Exception;

    void addParams(SqlStatement sql, ParameterSet params) throws Exception;

    void reset() throws Exception;

    int[] execute() throws Exception;

    int getUpdateCount(int index);

    Exception getError(int index);

    int getSize();
}
