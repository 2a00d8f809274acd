/*
 * Reads the pieces of a view definition from the parser: a qualified source name, a
 * comma-separated list of column names, and the query after AS.
 */
package CaltaRia;

/**
 * Parsers of the parts of a view definition.
 */
final class ParseUtil
{
    /** The view's [catalog.][schema.]name */
    public static TableReference parseSource(SqlParser parser, StatementReader context) throws Exception
    {
        String[] name = NameParser.parseQualifiedName(parser, context);
        // The three name parts go to TableReference in the order NameParser returns them, and the
        // fourth argument is null.
        return new TableReference(name[0], name[1], name[2], null);
    }

    /** The view's column names, up to the closing parenthesis */
    public static NodeList<Expression> parseItems(SqlParser parser, ViewNode view) throws Exception
    {
        NodeList<Expression> items = new NodeList<Expression>();
        do
        {
            // At least one name is read. After each name, next() in the loop condition consumes a
            // following comma and another name is required, so "a, b" gives two columns and the
            // token after the last name is left unread.
            items.add(new ColumnExpression(parser.nextName().text));
        } while (parser.peek().is(",") && parser.next() != null);
        return items;
    }

    /** The query after AS */
    public static AsClause parseAsClause(SqlParser parser, StatementReader context) throws Exception
    {
        return new AsClause(context, parser.parseQuery());
    }

    public static boolean isLiteral(Expression expression)
    {
        return expression instanceof Literal;
    }
}
