/*
 * Pairs parsed SQL with its source text: of parses a whole statement, parse parses an expression,
 * and toSql turns the result back into text.
 */
package CaltaRia;

/**
 * One parsed statement and the SQL text it was read from.
 */
class SqlTemplate
{
    private final String sql;
    private final Object statement;

    public SqlTemplate(Object statement)
    {
        this(null, statement);
    }

    private SqlTemplate(String sql, Object statement)
    {
        this.sql = sql;
        this.statement = statement;
    }

    /**
     * Parses one statement. A statement the parser does not know is kept as a RawStatement.
     */
    public static SqlTemplate of(String sql) throws Exception
    {
        // The same text goes to the parser and to the StatementReader, so a parsed statement can
        // give back its source through getSql.
        return new SqlTemplate(sql, new SqlParser(sql).parseStatement(new StatementReader(sql)));
    }

    /** Parses an expression, such as a name */
    public static SqlTemplate parse(String sql) throws Exception
    {
        return new SqlTemplate(sql, new SqlParser(sql).parseExpression());
    }

    /** The SQL text parsed, or null when the template was made from a node */
    public String getSql()
    {
        return sql;
    }

    /** A SqlNode (a query), or a SqlStatement, ViewNode or CreateDatabaseQuery */
    public Object getStatement()
    {
        return statement;
    }

    /** The statement as SQL: a query as rewritten, any other statement as written */
    public String toSql()
    {
        // Only a query is rendered from its tree, so rewrites made to it show up; any other node
        // returns the stored text, which is null for a template built from a node.
        if (statement instanceof SqlNode)
            return new ExpressionRenderer().render(statement);
        return sql;
    }
}
