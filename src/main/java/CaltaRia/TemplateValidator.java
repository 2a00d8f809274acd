package CaltaRia;

/**
 * Checks a parsed SELECT with SqlQueryChecker: its joins, and the table qualifiers of the
 * comparisons in its select list, joins, WHERE, GROUP BY, HAVING and ORDER BY. Nested queries
 * are left to their own check.
 */
class TemplateValidator
{
    public void validate(SqlTemplate template) throws Exception
    {
        if (!(template.getStatement() instanceof SelectQuery))
            return;
        SelectQuery query = (SelectQuery) template.getStatement();
        NodeList<TableReference> tables = new NodeList<TableReference>();
        for (TableReference table = query.getFrom(); table != null; table = table.hasJoin() ? table.getJoin().getTable() : null)
            tables.add(table);
        final SqlQueryChecker checker = new SqlQueryChecker(tables);
        NodeList<Expression> expressions = new NodeList<Expression>();
        expressions.addAll(query.getColumns());
        if (query.getFrom() != null)
        {
            checker.checkStatement(query.getFrom());
            for (TableReference table : tables)
            {
                if (table.hasJoin() && table.getJoin().getCondition() != null)
                    expressions.add(table.getJoin().getCondition());
            }
        }
        expressions.add(query.getWhere());
        expressions.addAll(query.getGroupBy());
        expressions.add(query.getHaving());
        expressions.addAll(query.getOrderBy());
        Visitor visitor = new Visitor()
        {
            public boolean visit(Object node) throws Exception
            {
                if (node instanceof Expression)
                    checker.checkExpression((Expression) node);
                return !(node instanceof SubQuery);
            }
        };
        for (Expression expression : expressions)
        {
            if (expression != null)
                expression.accept(visitor);
        }
    }
}
