/*
 * Gathers table references met during a walk of a parsed query into a shared list, counting each
 * node once through the shared context. Its visit answer lets the walk enter only SELECT nodes, so
 * a SELECT's FROM table is reached while each table's derived query and joins stay unvisited.
 */
package CaltaRia;

/**
 * Collects the table a walk starts at, without the joins that follow it; a walk that starts at a
 * SELECT collects the table of its FROM.
 */
class TableCollector implements Visitor
{
    private final NodeList<TableReference> tables;
    private final VisitContext context;

    public TableCollector(NodeList<TableReference> tables, VisitContext context)
    {
        this.tables = tables;
        this.context = context;
    }

    public TableCollector()
    {
        this(new NodeList<TableReference>(), new VisitContext());
    }

    @Override
    public boolean visit(Object node)
    {
        // A node already in context.seen is skipped, so collectors sharing one context never
        // collect the same table twice.
        if (node instanceof TableReference && context.seen.add(node))
            tables.add((TableReference) node);
        return node instanceof SelectQuery;
    }

    public boolean isFound()
    {
        return !tables.isEmpty();
    }

    /**
     * Call isFound first: with nothing collected there is no first table to return.
     */
    public TableReference getTableRef()
    {
        return tables.get(0);
    }

    public String getTableName()
    {
        return getTableRef().getName();
    }

    public String getSchemaName()
    {
        return getTableRef().getSchema();
    }
}
