/*
 * Turns column definitions into DDL text and parses them back, quoting identifiers through one
 * shared FormatSpec. escapeQuoted doubles closing-quote characters before a name is quoted, and
 * both columnDefinition and primaryKeyClause use it. parseColumn reads a name, a type with up to
 * two parameters and optional PRIMARY KEY and NOT NULL markers. renderExpression handles only
 * NEGATE calls itself and passes everything else to the base dialect.
 */
package CaltaRia;

public class ColumnDdlDialect extends DialectBase {

    /**
     * Shared by every method here, so quoting and rendering stay consistent; getQuotes supplies
     * the open and close strings passed to escapeQuoted.
     */
    private static final FormatSpec identifierQuoter = new FormatSpec(
            "\"%s\"", "@{0}", true, false, true, true, false);

    @Override
    public FormatSpec getFormat() {
        return identifierQuoter;
    }

    @Override
    public String escapeQuoted(String text, String open, String close) {
        if (Platform.isBlank(text))
            return text;

        // && binds tighter than ||, so text comes back unchanged when either quote string is
        // non-null but empty.
        if (open != null && 0 == open.length() || close != null && 0 == close.length())
            return text;

        // A null open or close makes both fall back to a double quote.
        if (null == open || null == close) {
            open = "\"";
            close = "\"";
        }

        char first = open.charAt(0);
        char last = close.charAt(0);

        // doubles every closing quote character
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only the first character of close counts: with close " the text a"b becomes a""b.
            if (c == last) {
                str.append(c);
            }

            str.append(c);
        }

        return str.toString();
    }

    /**
     * Parts come in a fixed order, each with a leading space: quoted name, type, NOT NULL, extra
     * text, DEFAULT value.
     */
    @Override
    public String columnDefinition(ColumnDefinition column) throws Exception {

        String[] quotes = identifierQuoter.getQuotes();
        StringBuilder sb = new StringBuilder();

        sb.append(" ").append(identifierQuoter.quote(escapeQuoted(column.name, quotes[0], quotes[1])));
        sb.append(" ").append(TypeUtils.formatType(column.typeName, column.precision, column.scale));
        // A primary key column always gets NOT NULL, even when nullable is true.
        if (!column.nullable || column.primaryKey) {
            sb.append(" NOT NULL");
        }

        // extra must be non-null, since equals is called on it directly.
        if (!column.extra.equals("")) {
            sb.append(" ").append(column.extra);
        }

        if (!Platform.isBlank(column.defaultValue)) {
            sb.append(" DEFAULT ").append(column.defaultValue);
        }

        return sb.toString();
    }

    @Override
    public ColumnDefinition parseColumn(SqlParser parser) throws Exception {

        SqlToken str = parser.nextName();
        ColumnDefinition column = new ColumnDefinition();

        column.name = toIdentifier(str);
        // The first type parameter becomes precision and the second scale; a type without
        // parameters leaves both as they were.
        TypeInfo type = TypeUtils.parseType(parser, null);
        column.typeName = type.getName();
        if (type.getParams().length >= 1)
            column.precision = type.getParams()[0];
        if (type.getParams().length >= 2)
            column.scale = type.getParams()[1];

        // Only PRIMARY KEY followed by NOT NULL, in that order, is recognised; other trailing
        // tokens are not consumed here.
        if (parser.lookahead().startsWith("PRIMARY")) {
            parser.nextName();
            parser.expect("KEY");
            column.primaryKey = true;
        }

        if (parser.lookahead().startsWith("NOT")) {
            parser.nextName();
            parser.expect("NULL");
            column.nullable = false;
        }

        return column;
    }

    /**
     * Joins the quoted names of primary key columns with ", " inside PRIMARY KEY( ); if no column
     * is a key, the base dialect decides.
     */
    @Override
    public String primaryKeyClause(NodeList<ColumnDefinition> columns) throws Exception {

        String[] quotes = identifierQuoter.getQuotes();
        StringBuilder sb = new StringBuilder();
        for (ColumnDefinition column : columns) {
            if (!column.primaryKey)
                continue;

            if (sb.length() > 0)
                sb.append(", ");

            sb.append(identifierQuoter.quote(escapeQuoted(column.name, quotes[0], quotes[1])));
        }

        if (sb.length() > 0) {
            sb.insert(0, "PRIMARY KEY(");
            sb.append(")");
            return sb.toString();
        }

        return super.primaryKeyClause(columns);
    }

    @Override
    public String renderExpression(Expression expression) throws Exception {

        // Case-insensitive match on NEGATE; such calls are formatted with a renderer bound to this
        // dialect and identifierQuoter.
        if (expression instanceof FunctionCall) {
            FunctionCall fc = (FunctionCall) expression;
            if (Platform.equalsIgnoreCase(fc.getName(), "NEGATE")) {
                ExpressionRenderer renderer = ExpressionRenderer.create(this);
                renderer.setFormat(identifierQuoter);
                return TypeUtils.formatExpression(fc, renderer);
            }
        }

        return super.renderExpression(expression);
    }

}
