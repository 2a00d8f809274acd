/*
 * Turns client SQL into the SQL the server receives: it parses the text, applies the query
 * rewrites in a fixed order, checks the result and renders it back to text. A view is rebuilt in
 * its own text form, with only the query after AS checked, and CREATE DATABASE goes through its
 * own writer.
 */
package CaltaRia;

import java.util.ArrayList;
import java.util.List;

/**
 * The driver's SQL rewriting: parses a statement, rewrites a query with the connection's
 * settings, checks it, and gives the SQL to send. A statement the parser does not read is sent
 * as written, for the server to judge.
 */
final class StatementRewriter
{
    public static String rewrite(String sql, ExecutionSession session) throws Exception
    {
        SqlTemplate template;
        try
        {
            template = SqlTemplate.of(sql);
        }
        catch (Exception e)
        {
            // Text the parser rejects passes through unchanged instead of failing here.
            return sql;
        }
        Object statement = template.getStatement();
        if (statement instanceof SqlNode)
        {
            rewriteQuery((SqlNode) statement, session);
            List<Exception> errors = new ArrayList<Exception>();
            ((SqlNode) statement).accept(new ErrorCollector(new FunctionContext(), errors));
            // The checks run after every rewrite, so they see the rewritten tree; a query with
            // errors is never rendered.
            throwFirst(errors);
            return template.toSql();
        }
        if (statement instanceof ViewDefinition)
        {
            ViewDefinition view = (ViewDefinition) statement;
            RewriteContext context = new RewriteContext();
            context.session = session;
            List<Exception> errors = new ArrayList<Exception>();
            // The query under AS is checked but not passed through rewriteQuery, so it is rendered
            // as parsed.
            view.getAsClause().visit(new ExceptionCollector(context, errors));
            throwFirst(errors);
            ExpressionRenderer renderer = new ExpressionRenderer();
            // Rebuilds the statement as CREATE, LOCAL when set, VIEW, the name, an optional column
            // list, then AS and the query.
            StringBuilder sb = new StringBuilder("CREATE ").append(view.isLocal() ? "LOCAL " : "").append("VIEW ");
            sb.append(renderer.render(view.getSource()));
            if (view.getItems() != null)
                sb.append(" ").append(new ValueList(view.getItems().toArray(new Expression[0])));
            return sb.append(" AS ").append(renderer.render(view.getAsClause().getQuery())).toString();
        }
        // Written with a null context, so no location is given for resolving relative references.
        if (statement instanceof CreateDatabaseQuery)
            return new CreateDatabaseStatement().write(statement, null);
        return sql;
    }

    /**
     * DISTINCT to GROUP BY, then select aliases in HAVING, then ODBC functions and date ranges,
     * then NULLIF to CASE, then numbers compared with DOUBLE and DECIMAL columns to the
     * connection's locale.
     */
    static void rewriteQuery(SqlNode query, ExecutionSession session) throws Exception
    {
        List<Exception> errors = new ArrayList<Exception>();
        // Runs first, and its errors are thrown before any other rewrite starts.
        new DerivedTableRewriter(null, errors).rewriteNode(query, new RewriteContext());
        throwFirst(errors);
        final List<SelectQuery> selects = new ArrayList<SelectQuery>();
        // Collects the SELECT nodes the visit reaches before any of them is changed.
        query.accept(new Visitor()
        {
            public boolean visit(Object node)
            {
                if (node instanceof SelectQuery)
                    selects.add((SelectQuery) node);
                return true;
            }
        });
        for (SelectQuery select : selects)
            new HavingFilter(select.getColumns()).rewrite(select);
        SynapseQueryRewriter synapse = new SynapseQueryRewriter();
        // The rewriter reads the session's settings, so the same text can come out differently
        // from one connection to another.
        synapse.setConfig(session.getSettings());
        synapse.rewrite(query);
        final NullIfRewriter nullIf = new NullIfRewriter();
        new BaseQueryRewriter()
        {
            @Override
            protected NamedNode rewriteNode(NamedNode node) throws Exception
            {
                // Only NULLIF nodes are replaced; every other node is returned as it is.
                return nullIf.isNullIf(node) ? (NamedNode) nullIf.rewriteNullIf(node) : node;
            }
        }.rewrite(query);
        // Runs last, after all the changes to the query's structure.
        new ValueFormatter(session).rewrite(query);
    }

    private static void throwFirst(List<Exception> errors) throws Exception
    {
        // Only the first error is thrown; the rest are dropped.
        if (!errors.isEmpty())
            throw errors.get(0);
    }
}
