/*
 * Holds the state that non-query statements share: the reader they came from, and the target table
 * as a name and as a resolved reference; subclasses supply the writing to SQL and the cloning.
 */
package CaltaRia;

/**
 * Base of the parsed statements other than queries: the table they name and the reader they
 * were parsed with.
 */
abstract class SqlStatement implements Cloneable
{
    private final StatementReader reader;
    protected String tableName;
    protected TableReference table;

    protected SqlStatement(StatementReader reader)
    {
        this.reader = reader;
    }

    public StatementReader getReader()
    {
        return reader;
    }

    /** The SQL text the statement was read from */
    public String getSql()
    {
        // A statement built without a reader has no text, so this gives null rather than throwing.
        return reader == null ? null : reader.getSql();
    }

    public String getTableName()
    {
        return tableName;
    }

    public TableReference getTable()
    {
        return table;
    }

    public abstract void writeTo(StatementWriter writer) throws Exception;

    @Override
    public abstract Object clone();

    protected void copyFrom(SqlStatement other)
    {
        // Copies the name and the reference only; the reader is final and stays the one given to
        // this object's constructor, and both objects share the same table reference.
        tableName = other.tableName;
        table = other.table;
    }
}
