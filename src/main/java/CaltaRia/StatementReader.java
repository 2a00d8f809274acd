/*
 * Keeps the SQL text a statement was parsed from, so the statement can return it later.
 */
package CaltaRia;

/**
 * What a statement is parsed with: the SQL text it comes from.
 */
class StatementReader
{
    private final String sql;

    StatementReader(String sql)
    {
        this.sql = sql;
    }

    public String getSql()
    {
        return sql;
    }
}
