package CaltaRia;

/**
 * The table a query reads, by name; where it stands for the rows of a query, that query, which
 * SqlTextBuilder writes out with its column names.
 */
class TableSource implements Sink
{
    private final String name;
    private final Sink query;

    public TableSource(String name)
    {
        this(name, null);
    }

    public TableSource(String name, Sink query)
    {
        this.name = name;
        this.query = query;
    }

    public String getName()
    {
        return name;
    }

    public Sink getQuery()
    {
        return query;
    }

    public NodeList<ColumnExpression> getColumns()
    {
        return query == null ? null : query.getColumns();
    }

    public Expression getWhere()
    {
        return query == null ? null : query.getWhere();
    }

    public TableReference getFrom()
    {
        return query == null ? null : query.getFrom();
    }

    public NodeList<String> getColumnNames()
    {
        return query == null ? null : query.getColumnNames();
    }
}
