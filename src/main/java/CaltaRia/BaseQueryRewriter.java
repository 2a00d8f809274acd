/*
 * Walks a SELECT clause by clause, passes each item through rewriteStatement and writes the result
 * back. It recurses into derived tables and sub-queries with a new frame on contextStack. Compound
 * queries are split, and each side is walked as its own SELECT. The hooks return their input by
 * default, so subclasses change a query only by overriding them. apply is a separate entry that
 * hands a template's SELECT to visitSelect without the clause walk.
 */
package CaltaRia;

import java.util.Stack;

/**
 * Walks a query and gives each expression to the hooks, which may return a new node in its
 * place: rewriteStatement for each item of a clause, rewriteExpression for every expression (it
 * walks the children), rewriteNode for names and calls, rewriteCriterion for comparisons and
 * AND/OR. currentClause tells the clause being walked, resolver the tables of its FROM;
 * contextStack holds a frame for each sub-query entered.
 */
abstract class BaseQueryRewriter
{
    protected final Stack<RewriteContext> contextStack = new Stack<RewriteContext>();
    protected QueryClause currentClause = QueryClause.None;
    protected TableResolver resolver;

    /** Rewrites the query in place, sub-queries and derived tables included. */
    public void rewrite(SqlNode node) throws Exception
    {
        // Each side is walked with no frame pushed, so contextStack shows the same depth for both
        // sides.
        if (node instanceof CompoundQuery)
        {
            rewrite(((CompoundQuery) node).getLeft());
            rewrite(((CompoundQuery) node).getRight());
            return;
        }
        // Any node that is neither a CompoundQuery nor a SelectQuery fails here with a
        // ClassCastException.
        SelectQuery query = (SelectQuery) node;
        // The outer clause and resolver are saved so that a nested walk hands them back when it
        // ends.
        QueryClause outer = currentClause;
        TableResolver outerResolver = resolver;
        resolver = new TableResolver(query.getFrom());
        currentClause = QueryClause.SelectListItem;
        query.setColumns(rewriteList(query.getColumns()));
        currentClause = QueryClause.Join;
        // The FROM is a chain in which each table's join holds the next table, and the loop ends
        // at a table with no join.
        for (TableReference table = query.getFrom(); table != null; table = table.hasJoin() ? table.getJoin().getTable() : null)
        {
            if (table.getQuery() != null)
                rewriteNested(table.getQuery());
            if (table.hasJoin() && table.getJoin().getCondition() != null)
            {
                JoinClause join = table.getJoin();
                // A new JoinClause is needed because the hook may return a different condition
                // node.
                table.setJoin(new JoinClause(join.getType(), join.getTable(), rewriteStatement(join.getCondition())));
            }
        }
        currentClause = QueryClause.Where;
        // A missing WHERE or HAVING passes through as null, because no type test in
        // rewriteExpression matches null.
        query.setWhere(rewriteStatement(query.getWhere()));
        currentClause = QueryClause.Grouping;
        // The current HAVING goes in with the new grouping, and the next step rewrites it.
        query.setGroupBy(rewriteList(query.getGroupBy()), query.getHaving());
        currentClause = QueryClause.Having;
        query.setHaving(rewriteStatement(query.getHaving()));
        currentClause = QueryClause.OrderBy;
        for (Expression item : query.getOrderBy())
            ((SortItem) item).setValue(rewriteStatement(((SortItem) item).getValue()));
        currentClause = outer;
        resolver = outerResolver;
    }

    /** Hands the template's SELECT, if it is one, to visitSelect */
    public void apply(SqlTemplate template) throws Exception
    {
        // visitSelect returns the query unchanged by default, and apply drops its result, so an
        // override must change the query in place.
        if (template.getStatement() instanceof SelectQuery)
            visitSelect((SelectQuery) template.getStatement());
    }

    /** Rewrites a SELECT as a whole, in place */
    protected SelectQuery visitSelect(SelectQuery query) throws Exception
    {
        return query;
    }

    private NodeList<Expression> rewriteList(NodeList<? extends Expression> list) throws Exception
    {
        // Builds a new list and leaves the given one as it was.
        NodeList<Expression> result = new NodeList<Expression>();
        for (Expression expression : list)
            result.add(rewriteStatement(expression));
        return result;
    }

    private void rewriteNested(SqlNode query) throws Exception
    {
        RewriteContext frame = new RewriteContext();
        frame.clauseType = QueryClause.SubSelect;
        contextStack.push(frame);
        try
        {
            rewrite(query);
        }
        finally
        {
            // The frame is popped in finally so that the stack stays balanced when a nested
            // rewrite throws.
            contextStack.pop();
        }
    }

    /** Rewrites an item of a clause: a select item, a condition, a grouping or ordering value */
    protected Expression rewriteStatement(Expression statement) throws Exception
    {
        // By default this only delegates; an override can treat whole clause items differently
        // from their inner parts.
        return rewriteExpression(statement);
    }

    /**
     * Rewrites the children of the expression, then the expression through rewriteNode or
     * rewriteCriterion.
     */
    protected Expression rewriteExpression(Expression expression) throws Exception
    {
        // Function arguments and value lists are replaced in place, while comparisons and AND/OR
        // are rebuilt as new nodes with rewritten sides.
        if (expression instanceof FunctionCall)
        {
            NodeList<Expression> args = ((FunctionCall) expression).getArguments();
            for (int i = 0; i < args.size(); i++)
                args.set(i, rewriteExpression(args.get(i)));
        }
        else if (expression instanceof ColumnExpression && ((ColumnExpression) expression).getValue() != null)
        {
            ((ColumnExpression) expression).setValue(rewriteExpression(((ColumnExpression) expression).getValue()));
        }
        else if (expression instanceof Comparison)
        {
            Comparison c = (Comparison) expression;
            expression = new Comparison(rewriteExpression(c.getLeft()), c.getOperator(), c.getModifier(), rewriteExpression(c.getRight()), c.getOptions());
        }
        else if (expression instanceof CompoundCriterion)
        {
            CompoundCriterion c = (CompoundCriterion) expression;
            expression = new CompoundCriterion(rewriteExpression(c.getLeft()), c.getOperator(), rewriteExpression(c.getRight()));
        }
        else if (expression instanceof ValueList)
        {
            Expression[] values = ((ValueList) expression).getValues();
            for (int i = 0; i < values.length; i++)
                values[i] = rewriteExpression(values[i]);
        }
        else if (expression instanceof SubQuery)
        {
            rewriteNested(((SubQuery) expression).getQuery());
        }
        // NamedNode is tested first, so a node of both kinds goes only to rewriteNode. Children
        // are done before their parent: in "a = f(b)", b is rewritten before f(b), and both come
        // before the new comparison reaches the hooks.
        if (expression instanceof NamedNode)
            return rewriteNode((NamedNode) expression);
        if (expression instanceof Criterion)
            return rewriteCriterion((Criterion) expression);
        return expression;
    }

    protected NamedNode rewriteNode(NamedNode node) throws Exception
    {
        return node;
    }

    protected Criterion rewriteCriterion(Criterion criterion) throws Exception
    {
        return criterion;
    }
}
