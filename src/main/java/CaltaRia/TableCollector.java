package CaltaRia;

/**
 * Collects the table a walk starts at, without the joins that follow it.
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

    @Override
    public boolean visit(Object node)
    {
        if (node instanceof TableReference && context.seen.add(node))
            tables.add((TableReference) node);
        return false;
    }
}
