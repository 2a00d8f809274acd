/*
 * Subclasses implement toSql over the statement and context fields, which write sets just before
 * it calls toSql.
 */
package CaltaRia;

/**
 * Writes one parsed statement as SQL text. The context is the location relative URLs in the
 * statement are resolved against.
 */
abstract class SqlStatementWriter
{
    protected Object statement;
    protected String context;

    public abstract String toSql();

    public String write(Object statement, String context)
    {
        // The fields keep the last call's arguments, so one instance serves one write at a time.
        this.statement = statement;
        this.context = context;
        return toSql();
    }
}
