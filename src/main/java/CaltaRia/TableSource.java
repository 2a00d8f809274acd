/*
 * Pairs a table name with the SELECT that reads it, and exposes the query's parts as a Sink.
 */
package CaltaRia;

/**
 * The table a query reads, by name, with that query: the SQL that reads its rows, as
 * SqlTextBuilder writes it.
 */
class TableSource implements Sink
{
    private final String name;
    private final SelectQuery query;

    public TableSource(String name, SelectQuery query)
    {
        this.name = name;
        this.query = query;
    }

    public String getName()
    {
        return name;
    }

    public SelectQuery getQuery()
    {
        return query;
    }

    public NodeList<ColumnExpression> getColumns()
    {
        // Each accessor delegates to the query, so a null query makes them throw
        // NullPointerException.
        return query.getColumns();
    }

    public Expression getWhere()
    {
        return query.getWhere();
    }

    public TableReference getFrom()
    {
        return query.getFrom();
    }

    /** The query that reads the table, with its expressions */
    public SqlNode getNodes()
    {
        // The query itself is the node tree, so a caller walking it sees the whole SELECT.
        return query;
    }

    /** The sub-query the rows are read under: a table read by its query has none */
    public Expression getCondition()
    {
        // Always null here, because the rows come straight from the query and under no condition.
        return null;
    }

    public NodeList<String> getColumnNames()
    {
        return query.getColumnNames();
    }
}
