/*
 * Base for a database's SQL dialect: how column definitions are written and parsed, how
 * expressions are rendered, and how names are formatted. Subclasses supply escaping and column
 * handling, and may override the primary key clause, the format and identifier reading.
 */
package CaltaRia;

/**
 * How a database writes and reads column definitions and expressions.
 */
abstract class DialectBase
{
    /** The text with its closing quotes escaped for use between open and close */
    public abstract String escapeQuoted(String text, String open, String close);

    /** A column as written in CREATE TABLE */
    public abstract String columnDefinition(ColumnDefinition column) throws Exception;

    /** Reads a column of CREATE TABLE */
    public abstract ColumnDefinition parseColumn(SqlParser parser) throws Exception;

    /** The primary key clause of CREATE TABLE; none by default */
    public String primaryKeyClause(NodeList<ColumnDefinition> columns) throws Exception
    {
        return "";
    }

    public String renderExpression(Expression expression) throws Exception
    {
        // A new renderer for this dialect is made on every call, so rendering shares no state
        // between expressions.
        return ExpressionRenderer.create(this).render(expression);
    }

    /** How names and parameters are written; null writes names as T-SQL does */
    public FormatSpec getFormat()
    {
        return null;
    }

    /** The name a token stands for */
    protected String toIdentifier(SqlToken token)
    {
        // Gives the token's text unchanged; a dialect may override this to change how a token
        // becomes a name.
        return token.text;
    }
}
