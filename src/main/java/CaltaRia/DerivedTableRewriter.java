package CaltaRia;

import java.util.List;

/**
 * Rewriter for select queries.
 */
final class DerivedTableRewriter extends QueryRewriter
{
    /**
     * Ctor
     *
     * @param parent parent rewriter
     * @param exceptions exception list
     */
    public DerivedTableRewriter(
        QueryRewriter parent,
        List<Exception> exceptions)
    {
        super(parent, exceptions);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rewriteNode(
        SqlNode node,
        RewriteContext context) throws Exception
    {
        // Both sides of a compound query are rewritten on their own; the compound node itself gets
        // no nested-query pass.
        if (node instanceof CompoundQuery)
        {
            rewriteNode(((CompoundQuery)node).getLeft(), context);
            rewriteNode(((CompoundQuery)node).getRight(), context);
            return;
        }

        // Nested queries are rewritten before this level.
        node.accept(
            new NestedQueryVisitor(this, exceptions, context));

        // Any node that is not compound must be a SelectQuery, or this cast throws.
        SelectQuery query = (SelectQuery)node;
        if (query.getFrom() == null)
            return;

        // DISTINCT with aggregates: the original select moves into an inner query under the same
        // alias, and the outer query groups by the output names to get distinct rows.
        if (query.isDistinct() && AggregateUtil.hasAggregate(query.getColumns()))
        {
            NodeList<Expression> outerColumns = new NodeList<Expression>();
            NodeList<ColumnExpression> innerColumns = new NodeList<ColumnExpression>();

            for (ColumnExpression column : query.getColumns())
            {
                // A column of a derived table needs a name: an unnamed item is named by its text.
                if (column.getOutputName() == null)
                    column.setAlias(column.toString());
                innerColumns.add(column);
                outerColumns.add(new NamedColumn(column.getOutputName()));
            }

            NodeList<ColumnExpression> groupByColumns = new NodeList<ColumnExpression>();
            for (ColumnExpression column : (NodeList<ColumnExpression>) (NodeList<?>) outerColumns)
            {
                groupByColumns.add(column);
            }

            // The inner query is built with DISTINCT off. ORDER BY, TOP, OFFSET and OPTION stay on
            // the outer query: they apply to the distinct rows, and T-SQL refuses them in a
            // derived table (ORDER BY without TOP or OFFSET, OPTION anywhere).
            SelectQuery innerQuery = new SelectQuery(
                innerColumns,
                query.getWhere(),
                new NodeList<Expression>(),
                null,
                query.getGroupBy(),
                query.getHaving(),
                query.getFrom(),
                null,
                query.getHints(),
                query.getUnion(),
                null,
                false,
                null);
            TableReference innerTable =
                new TableReference(innerQuery, query.getFrom().getAlias());

            query.setColumns(outerColumns);
            query.setGroupBy(groupByColumns, (Expression)null);
            query.setFrom(innerTable);

            query.setDistinct(false);
            // The filters now apply only inside the inner query.
            query.setWhere((Expression)null);
        }
        else if (query.isDistinct() && 0 == query.getGroupBy().size()
            && !query.getColumns().stream().anyMatch(column -> column instanceof WildcardType))
        {
            // The query's own group-by list is filled in place; aliased columns are grouped by what
            // they select, as T-SQL groups before it names. A * cannot be grouped by, so
            // SELECT DISTINCT * stays.
            NodeList<Expression> groupBy = query.getGroupBy();
            for (ColumnExpression column : query.getColumns())
            {
                if (column.hasAlias())
                    groupBy.add(new ColumnExpression(column.getQualifier(), column.getName(), column.getValue()));
                else
                    groupBy.add(column);
            }

            query.setDistinct(false);
            query.setGroupBy(groupBy, query.getHaving());
        }
    }
}
