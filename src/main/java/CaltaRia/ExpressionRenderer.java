/*
 * Turns a tree of query nodes back into SQL text by recursive descent. render starts a builder,
 * append dispatches on the node's class, and each helper writes its clause and calls append again
 * for nested nodes. Three settings, fixed before rendering, change the output. A dialect moves row
 * limits from TOP and OFFSET…FETCH to a trailing LIMIT…OFFSET. A format quotes every name through
 * the dialect. A parameter context writes literals through itself rather than inline.
 */
package CaltaRia;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Writes a parsed query or expression back as T-SQL text.
 */
class ExpressionRenderer
{
    private static final Pattern PLAIN_NAME = Pattern.compile("[A-Za-z_@#?][A-Za-z0-9_@#$]*");
    /**
     * Names are compared in upper case, so "select" and "Select" are bracketed too.
     */
    private static final List<String> RESERVED = Arrays.asList("SELECT", "FROM", "WHERE", "GROUP", "ORDER", "BY",
        "HAVING", "TABLE", "USER", "KEY", "INDEX", "VIEW", "AND", "OR", "NOT", "NULL", "IS", "IN", "AS", "ON",
        "JOIN", "UNION", "CASE", "END", "DISTINCT", "TOP", "ALL", "CREATE", "DROP", "INSERT", "UPDATE", "DELETE");

    /**
     * When this is null, row limits use TOP and OFFSET…FETCH. quote reads it whenever a format is
     * set, so a format needs a renderer made by create.
     */
    private DialectBase dialect;
    private FormatSpec format;
    private ParamContext params;

    /** A renderer that writes names in the dialect's quotes once a format is set, and row limits as LIMIT */
    public static ExpressionRenderer create(DialectBase dialect)
    {
        ExpressionRenderer renderer = new ExpressionRenderer();
        renderer.dialect = dialect;
        return renderer;
    }

    /** The renderer of T-SQL text, with no dialect */
    public static ExpressionRenderer current()
    {
        return new ExpressionRenderer();
    }

    public void setFormat(FormatSpec format)
    {
        this.format = format;
    }

    /** Writes literals as parameters of the context, their values collected in it */
    public void setParamContext(ParamContext params)
    {
        this.params = params;
    }

    public String render(Object node)
    {
        // Every call gets a fresh builder and leaves the renderer's settings unchanged, so nested
        // calls such as those for CASE parts and LIMIT values render with the same dialect, format
        // and parameters.
        StringBuilder sb = new StringBuilder();
        append(sb, node);
        return sb.toString();
    }

    private void append(StringBuilder sb, Object node)
    {
        if (node instanceof SelectQuery)
            appendSelect(sb, (SelectQuery) node);
        else if (node instanceof QueryNode)
            append(sb, ((QueryNode) node).getStatement().getQuery());
        else if (node instanceof CompoundQuery)
        {
            CompoundQuery query = (CompoundQuery) node;
            append(sb, query.getLeft());
            // The enum name has its underscores turned into spaces, so UNION_ALL is written "
            // UNION ALL ".
            sb.append(' ').append(query.getOperation().name().replace('_', ' ')).append(' ');
            append(sb, query.getRight());
        }
        else if (node instanceof TableReference)
            appendTables(sb, (TableReference) node);
        else if (node instanceof ColumnExpression)
        {
            ColumnExpression column = (ColumnExpression) node;
            // A column that carries an expression writes the expression. Otherwise it writes its
            // qualified name, and appendSelect adds any alias.
            if (column.getValue() != null)
                append(sb, column.getValue());
            else
                appendName(sb, column.getQualifier(), column.getName());
        }
        else if (node instanceof FunctionCall)
            appendCall(sb, (FunctionCall) node);
        else if (node instanceof Literal && params != null)
            sb.append(((Literal) node).toSql(params));
        else if (node instanceof Literal)
            appendLiteral(sb, (Literal) node);
        else if (node instanceof Comparison)
        {
            Comparison comparison = (Comparison) node;
            append(sb, comparison.getLeft());
            sb.append(' ').append(comparison.getOperator().text).append(' ');
            if (comparison.getModifier() != null)
                sb.append(comparison.getModifier()).append(' ');
            if (comparison.getOperator() == ComparisonOperator.BETWEEN || comparison.getOperator() == ComparisonOperator.NOT_BETWEEN)
            {
                // The right side must be a ValueList of two bounds, written as "x BETWEEN 1 AND 5"
                // rather than as a list "(1, 5)".
                Expression[] bounds = ((ValueList) comparison.getRight()).getValues();
                append(sb, bounds[0]);
                sb.append(" AND ");
                append(sb, bounds[1]);
            }
            else
                append(sb, comparison.getRight());
            if (comparison.getOptions() != null)
                sb.append(' ').append(comparison.getOptions());
        }
        else if (node instanceof CompoundCriterion)
        {
            CompoundCriterion criterion = (CompoundCriterion) node;
            boolean or = criterion.getOperator() == LogicalOperator.Or;
            // Only OR is parenthesised. And(Or(a, b), c) gives "(a OR b) AND c", which keeps the
            // grouping that AND's higher precedence would otherwise change.
            sb.append(or ? "(" : "");
            append(sb, criterion.getLeft());
            sb.append(or ? " OR " : " AND ");
            append(sb, criterion.getRight());
            sb.append(or ? ")" : "");
        }
        else if (node instanceof ValueList)
        {
            sb.append('(');
            appendList(sb, Arrays.asList(((ValueList) node).getValues()));
            sb.append(')');
        }
        else if (node instanceof SubQuery)
        {
            sb.append('(');
            append(sb, ((SubQuery) node).getQuery());
            sb.append(')');
        }
        else if (node instanceof SortItem)
        {
            append(sb, ((SortItem) node).getValue());
            sb.append(((SortItem) node).isDescending() ? " DESC" : "");
        }
        else
            throw new IllegalArgumentException("Cannot write " + node + " as SQL.");
    }

    private void appendSelect(StringBuilder sb, SelectQuery query)
    {
        sb.append("SELECT ");
        if (query.isDistinct())
            sb.append("DISTINCT ");
        if (query.getLimit() != null && dialect == null)
        {
            // Example without a dialect, for a limit of 10: "SELECT TOP (10) a FROM t".
            sb.append("TOP (");
            append(sb, query.getLimit());
            sb.append(") ");
        }
        for (int i = 0; i < query.getColumns().size(); i++)
        {
            ColumnExpression column = query.getColumns().get(i);
            sb.append(i > 0 ? ", " : "");
            append(sb, column);
            if (column.getAlias() != null)
            {
                sb.append(" AS ");
                appendName(sb, null, column.getAlias());
            }
        }
        if (query.getFrom() != null)
        {
            sb.append(" FROM ");
            append(sb, query.getFrom());
        }
        appendClause(sb, " WHERE ", query.getWhere());
        if (!query.getGroupBy().isEmpty())
        {
            sb.append(" GROUP BY ");
            appendList(sb, query.getGroupBy());
        }
        appendClause(sb, " HAVING ", query.getHaving());
        if (!query.getOrderBy().isEmpty())
        {
            sb.append(" ORDER BY ");
            appendList(sb, query.getOrderBy());
        }
        if (dialect != null && (query.getLimit() != null || query.getOffset() != null))
        {
            // a dialect (SQLite) limits rows as LIMIT n [OFFSET m]; LIMIT -1 is no limit
            Expression limit = query.getLimit() != null ? query.getLimit() : query.getFetch();
            sb.append(" LIMIT ").append(limit != null ? render(limit) : "-1");
            appendClause(sb, " OFFSET ", query.getOffset());
        }
        else if (query.getOffset() != null)
        {
            // Example without a dialect: offset 20 and fetch 10 give " OFFSET 20 ROWS FETCH NEXT
            // 10 ROWS ONLY".
            appendClause(sb, " OFFSET ", query.getOffset());
            sb.append(" ROWS");
            appendClause(sb, " FETCH NEXT ", query.getFetch());
            sb.append(query.getFetch() != null ? " ROWS ONLY" : "");
        }
        if (query.getOptions() != null)
            sb.append(' ').append(query.getOptions());
    }

    private void appendClause(StringBuilder sb, String keyword, Expression expression)
    {
        if (expression != null)
        {
            sb.append(keyword);
            append(sb, expression);
        }
    }

    /** The table, then each join of the chain with its table and condition */
    private void appendTables(StringBuilder sb, TableReference table)
    {
        appendTable(sb, table);
        // Each join's table holds the next join, and the walk ends at a table with none. Type ","
        // writes an implicit join, and a type such as "LEFT" writes " LEFT JOIN ".
        for (JoinClause join = table.getJoin(); join != null; join = join.getTable().getJoin())
        {
            sb.append(join.getType().equals(",") ? ", " : " " + join.getType() + " JOIN ");
            appendTable(sb, join.getTable());
            appendClause(sb, " ON ", join.getCondition());
        }
    }

    private void appendTable(StringBuilder sb, TableReference table)
    {
        // A derived table is written in parentheses before its alias.
        if (table.getQuery() != null)
        {
            sb.append('(');
            append(sb, table.getQuery());
            sb.append(')');
        }
        else
            appendName(sb, null, table);
        if (table.getWrittenAlias() != null)
        {
            sb.append(" AS ");
            appendName(sb, null, table.getWrittenAlias());
        }
    }

    private void appendName(StringBuilder sb, TableReference qualifier, Object name)
    {
        if (qualifier != null)
        {
            appendName(sb, null, qualifier);
            sb.append('.');
        }
        if (name instanceof TableReference)
        {
            TableReference table = (TableReference) name;
            if (table.getCatalog() != null)
                sb.append(quote(table.getCatalog())).append('.');
            if (table.getSchema() != null || table.getCatalog() != null)
                sb.append(table.getSchema() == null ? "" : quote(table.getSchema())).append('.');
            sb.append(quote(table.getName()));
        }
        else
            sb.append(name.equals("*") ? "*" : quote((String) name));
    }

    /** A name as is when it is a plain word, else in brackets */
    public static String escape(String name)
    {
        // The new renderer has no format or dialect, so bracket rules apply whatever any other
        // instance uses.
        return new ExpressionRenderer().quote(name);
    }

    /** A name as is when it is a plain word, else in brackets; with a format, always as it quotes */
    private String quote(String name)
    {
        if (format != null)
            return format.quote(dialect.escapeQuoted(name, format.getQuotes()[0], format.getQuotes()[1]));
        if (PLAIN_NAME.matcher(name).matches() && !RESERVED.contains(name.toUpperCase()))
            return name;
        // Closing brackets are doubled, so "a]b" gives "[a]]b]". "order" is bracketed as reserved,
        // while "Name" stays as is.
        return "[" + name.replace("]", "]]") + "]";
    }

    private void appendCall(StringBuilder sb, FunctionCall call)
    {
        String name = call.getName();
        List<Expression> args = call.getArguments();
        // A "fn " prefix gives the ODBC escape form: "fn UCASE" with x writes "{fn UCASE(x)}".
        if (name.startsWith("fn "))
        {
            sb.append("{fn ").append(name.substring(3));
            appendArguments(sb, call);
            sb.append('}');
        }
        else if (name.equals("CASE"))
        {
            sb.append("CASE");
            if (args.get(0) != null)
                sb.append(' ').append(render(args.get(0)));
            // Argument 0 is the optional input expression, null in the searched form. Then come
            // WHEN/THEN pairs, and a leftover argument is ELSE. With [x, 1, 'a', 'b'], i=1 writes
            // WHEN 1 THEN 'a', the loop stops at i=3, and 'b' becomes ELSE.
            int i = 1;
            for (; i + 1 < args.size(); i += 2)
                sb.append(" WHEN ").append(render(args.get(i))).append(" THEN ").append(render(args.get(i + 1)));
            if (i < args.size())
                sb.append(" ELSE ").append(render(args.get(i)));
            sb.append(" END");
        }
        else if (name.equals("CAST") && args.size() == 2 && args.get(1) instanceof Literal)
        {
            sb.append("CAST(");
            append(sb, args.get(0));
            // The second argument's value is written raw as the type name, as in "CAST(x AS int)".
            sb.append(" AS ").append(((Literal) args.get(1)).getValue()).append(')');
        }
        else if (name.equals("NOT") || (name.equals("-") && args.size() == 1))
        {
            sb.append(name.equals("NOT") ? "NOT (" : "-(");
            append(sb, args.get(0));
            sb.append(')');
        }
        else if (!PLAIN_NAME.matcher(name).matches() && args.size() == 2)
        {
            sb.append('(');
            append(sb, args.get(0));
            sb.append(' ').append(name).append(' ');
            append(sb, args.get(1));
            sb.append(')');
        }
        else if (args.size() == 1 && args.get(0) instanceof SubQuery)
        {
            // The name is followed by the subquery, which adds its own parentheses.
            sb.append(name).append(' ');
            append(sb, args.get(0));
        }
        else
        {
            appendName(sb, call.getQualifier(), name);
            appendArguments(sb, call);
        }
    }

    private void appendArguments(StringBuilder sb, FunctionCall call)
    {
        sb.append('(');
        if (call.getModifiers() != null)
            sb.append(call.getModifiers()).append(' ');
        appendList(sb, call.getArguments());
        sb.append(')');
    }

    private void appendList(StringBuilder sb, List<? extends Expression> list)
    {
        for (int i = 0; i < list.size(); i++)
        {
            sb.append(i > 0 ? ", " : "");
            append(sb, list.get(i));
        }
    }

    private void appendLiteral(StringBuilder sb, Literal literal)
    {
        switch (literal.getType())
        {
            case NULL:
                sb.append("NULL");
                break;
            case NUMBER:
                sb.append(literal.getValue());
                break;
            default:
                // Embedded single quotes are doubled, so "it's" gives 'it''s', and NSTRING adds
                // the N prefix.
                sb.append(literal.getType() == ValueType.NSTRING ? "N'" : "'").append(literal.getValue().replace("'", "''")).append('\'');
        }
    }
}
