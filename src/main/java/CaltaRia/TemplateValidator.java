/*
 * Checks each SELECT of a parsed query with an SqlQueryChecker built from the tables that SELECT
 * may name. Both sides of a compound query are checked with the same outer tables. Derived tables
 * in FROM and sub-queries inside expressions are checked recursively. Each SELECT starts from a
 * copy of the outer list, so its own tables never leak back to the caller.
 */
package CaltaRia;

/**
 * Checks a parsed query with SqlQueryChecker: the joins of each SELECT, and the table
 * qualifiers of the comparisons in its select list, joins, WHERE, GROUP BY, HAVING and ORDER BY.
 * A sub-query may also name the tables of the queries around it.
 */
class TemplateValidator
{
    public void validate(SqlTemplate template) throws Exception
    {
        // Statements that are not an SqlNode pass unchecked.
        if (template.getStatement() instanceof SqlNode)
            validate((SqlNode) template.getStatement(), new NodeList<TableReference>());
    }

    private void validate(SqlNode node, NodeList<TableReference> outerTables) throws Exception
    {
        if (node instanceof CompoundQuery)
        {
            validate(((CompoundQuery) node).getLeft(), outerTables);
            validate(((CompoundQuery) node).getRight(), outerTables);
            return;
        }
        // Any node that is not a compound query is cast to a SELECT, so another node kind fails
        // here with a ClassCastException.
        SelectQuery query = (SelectQuery) node;
        final NodeList<TableReference> tables = new NodeList<TableReference>();
        tables.addAll(outerTables);
        NodeList<Expression> expressions = new NodeList<Expression>();
        // Follows the join chain from the FROM table: each join names the next table, and the walk
        // stops at a table without a join.
        for (TableReference table = query.getFrom(); table != null; table = table.hasJoin() ? table.getJoin().getTable() : null)
        {
            tables.add(table);
            // A derived table is checked against outerTables rather than tables, so it cannot name
            // the tables beside it in this FROM.
            if (table.getQuery() != null)
                validate(table.getQuery(), outerTables);
            if (table.hasJoin() && table.getJoin().getCondition() != null)
                expressions.add(table.getJoin().getCondition());
        }
        final SqlQueryChecker checker = new SqlQueryChecker(tables);
        if (query.getFrom() != null)
            checker.checkStatement(query.getFrom());
        expressions.addAll(query.getColumns());
        // WHERE and HAVING may be null here; the loop below skips null entries.
        expressions.add(query.getWhere());
        expressions.addAll(query.getGroupBy());
        expressions.add(query.getHaving());
        expressions.addAll(query.getOrderBy());
        Visitor visitor = new Visitor()
        {
            public boolean visit(Object node) throws Exception
            {
                if (node instanceof SubQuery)
                {
                    // The sub-query is checked by the recursive call, with this SELECT's tables as
                    // its outer tables.
                    validate(((SubQuery) node).getQuery(), tables);
                    return false;
                }
                if (node instanceof Expression)
                    checker.checkExpression((Expression) node);
                return true;
            }
        };
        for (Expression expression : expressions)
        {
            if (expression != null)
                expression.accept(visitor);
        }
    }
}
