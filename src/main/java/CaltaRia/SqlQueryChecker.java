/*
 * Checks a statement's join chain and the table qualifiers on columns. checkStatement collects the
 * tables of the first reference, then walks each nested join. It checks every ON condition against
 * the tables to its left plus the joined ones, then adds the joined tables to the left-hand set.
 * As a result, a condition cannot name a table joined later. checkAlias and checkExpression test
 * qualifiers against the list given to the constructor, while checkNode accepts everything.
 * Exceptions thrown by visitors come back as FeedException tagged with NAME.
 */
package CaltaRia;

/**
 * Checks a table reference and its joins, and that column qualifiers
 * name a known table.
 */
final class SqlQueryChecker implements QueryChecker
{
    /** name */
    public final static String NAME = "SqlQueryChecker";

    /** set of table */
    private final NodeList<TableReference> tables;

    /**
     * Ctor
     */
    public SqlQueryChecker(NodeList<TableReference> tables)
    {
        this.tables = tables;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkStatement(TableReference statement)
        throws FeedException
    {
        NodeList<TableReference> outerTables = new NodeList<TableReference>();
        TableCollector firstVisitor = new TableCollector(
            outerTables, new VisitContext());

        JoinConditionChecker.checkTable(statement);

        try
        {
            statement.accept(firstVisitor);
        }
        catch (Exception e)
        {
            throw new FeedException(
                NAME, Platform.errorMessage(e));
        }

        while (statement.hasJoin())
        {
            JoinClause join = statement.getJoin();

            // Shadows the field: it holds only the tables of this join's right-hand side.
            NodeList<TableReference> tables = new NodeList<TableReference>();
            TableCollector visitor = new TableCollector(
                tables, new VisitContext());
            try
            {
                join.getTable().accept(visitor);
            }
            catch (Exception e)
            {
                throw new FeedException(
                    NAME, Platform.errorMessage(e));
            }

            if (join.getCondition() != null)
            {
                JoinConditionChecker checker =
                    new JoinConditionChecker(outerTables, tables);
                try
                {
                    join.getCondition().accept(checker);
                }
                catch (Exception e)
                {
                    throw new FeedException(
                        NAME, Platform.errorMessage(e));
                }
            }

            // The chain continues through the joined table, so the loop ends at the first
            // reference without a join; checkTable runs on every reference, the first one before
            // the loop.
            statement = join.getTable();
            JoinConditionChecker.checkTable(statement);
            // Added only after the condition check, so a later join can refer to these tables but
            // this one's condition already saw them as its own side.
            outerTables.addAll(tables);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkNode(SqlNode node)
        throws FeedException
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkAlias(ColumnExpression alias)
        throws FeedException
    {
        // Unqualified columns are never checked.
        if (null == alias.getQualifier())
            return;

        if (!hasTable(alias.getQualifier().getName(), tables))
        {
            throw QueryErrors.create(
                NAME,
                "No table found with the alias '{0}'.",
                new Object[] { alias.getQualifier().getName() }
            );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkExpression(Expression expr)
        throws FeedException
    {
        // Only direct column operands of a comparison are checked; other expression kinds and
        // nested operands pass unchecked.
        if (expr instanceof Comparison)
        {
            Comparison binary = (Comparison)expr;

            if (binary.getLeft() instanceof ColumnExpression)
                checkAlias((ColumnExpression)binary.getLeft());

            if (binary.getRight() instanceof ColumnExpression)
                checkAlias((ColumnExpression)binary.getRight());
        }
    }

    /**
     * determine whether a table in the set has the given name or alias.
     *
     * @param name table name or alias
     * @param tables set of tables
     * @return true if it has a table in the set and false otherwise
     */
    public static boolean hasTable(String name, NodeList<TableReference> tables)
        throws FeedException
    {
        boolean hasTable = false;

        for (TableReference table : tables)
        {
            // A qualifier matches if it equals either the alias or the table name of any listed
            // table; an empty list yields false.
            if (Platform.sameName(name, table.getAlias()))
            {
                hasTable = true;
                break;
            }
            else if (Platform.sameName(name, table.getName()))
            {
                hasTable = true;
                break;
            }
        }

        return hasTable;
    }
}
