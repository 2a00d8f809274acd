/*
 * Walks a join condition as a Visitor and rejects any column qualifier that names neither a table
 * in outerTables nor one in tables. checkTable separately requires an alias on a derived table.
 * Both report failures as FeedException under SqlQueryChecker.NAME.
 */
package CaltaRia;

/**
 * Checks that a join condition names only the tables joined so far and the table it joins.
 */
class JoinConditionChecker implements Visitor
{
    private final NodeList<TableReference> outerTables;
    private final NodeList<TableReference> tables;

    public JoinConditionChecker(NodeList<TableReference> outerTables, NodeList<TableReference> tables)
    {
        this.outerTables = outerTables;
        this.tables = tables;
    }

    /** A derived table needs an alias to be named by. */
    public static void checkTable(TableReference table) throws FeedException
    {
        // A table with a query but no alias throws; tables without a query pass whatever their
        // alias.
        if (table.getQuery() != null && table.getAlias() == null)
            throw new FeedException(SqlQueryChecker.NAME, "A derived table needs an alias.");
    }

    @Override
    public boolean visit(Object node) throws FeedException
    {
        // Unqualified columns are not checked, since they name no table.
        if (node instanceof ColumnExpression && ((ColumnExpression) node).getQualifier() != null)
        {
            String name = ((ColumnExpression) node).getQualifier().getName();
            // A qualifier is accepted if SqlQueryChecker.hasTable finds it in either list; joining
            // B to A, a.x = b.y passes, and c.z throws with c in the message.
            if (!SqlQueryChecker.hasTable(name, outerTables) && !SqlQueryChecker.hasTable(name, tables))
                throw QueryErrors.create(SqlQueryChecker.NAME, "No table found with the alias '{0}'.", new Object[] { name });
        }
        // The columns of a sub-query may name its own tables.
        return !(node instanceof SubQuery);
    }
}
