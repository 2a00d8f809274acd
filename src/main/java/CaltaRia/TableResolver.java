/*
 * Resolves column qualifiers against a FROM chain, walking from the first entry through each join.
 */
package CaltaRia;

/**
 * Finds the table of FROM a column qualifier names.
 */
class TableResolver
{
    private final TableReference from;

    public TableResolver(TableReference from)
    {
        this.from = from;
    }

    /** The tables of FROM, joined ones included */
    public NodeList<TableReference> getTables()
    {
        NodeList<TableReference> tables = new NodeList<TableReference>();
        // Follows join links until an entry has none; a null from gives an empty list.
        for (TableReference table = from; table != null; table = table.hasJoin() ? table.getJoin().getTable() : null)
            tables.add(table);
        return tables;
    }

    /**
     * The named table an alias or name stands for; no qualifier stands for the first table. A
     * qualifier of no named table is returned as a table of that name.
     */
    public TableReference resolve(String qualifier)
    {
        for (TableReference table : getTables())
        {
            // Derived tables are skipped because their name is null. Example: for FROM orders o
            // JOIN customers, "o" gives orders, "customers" gives customers, and null gives
            // orders.
            if ((qualifier == null || Platform.sameName(qualifier, table.getAlias())) && table.getName() != null)
                return table;
        }
        // With no match, or no named table at all, a new reference is built that carries only the
        // qualifier as its name, which is null for a null qualifier.
        return new TableReference(null, null, qualifier, null);
    }
}
