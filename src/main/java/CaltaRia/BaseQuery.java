/*
 * execute stores the session and statement, runs initialize, and then lets createSource build the
 * rows; tables and filter are left for subclasses to set.
 */
package CaltaRia;

import java.util.Hashtable;

/**
 * A query the driver answers itself from a table it knows: it binds the statement, loads the
 * table's columns and gives the rows.
 */
abstract class BaseQuery
{
    protected SessionContext session;
    protected ExecPlan statement;
    protected Hashtable<String, TableMetadata> tables;
    protected RowFilter filter;

    /** The rows of the statement, read in the session */
    public RowSource execute(SessionContext session, ExecPlan statement) throws Exception
    {
        this.session = session;
        this.statement = statement;
        // The fields are set first so that initialize and createSource can read them.
        initialize();
        return createSource();
    }

    protected void initialize() throws Exception
    {
    }

    protected void bindStatement(ExecPlan statement)
    {
        this.statement = statement;
    }

    /** The table of the statement's FROM */
    protected TableSource getTableSource()
    {
        // Needs a bound statement; the name from the FROM and the whole query go to TableSource.
        return new TableSource(statement.getOptions().query.getFrom().getName(), statement.getOptions().query);
    }

    protected void setFilter(RowFilter filter)
    {
        this.filter = filter;
    }

    protected abstract RowSource createSource() throws Exception;
}
