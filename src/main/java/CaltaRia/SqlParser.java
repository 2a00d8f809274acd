/*
 * The constructor splits the whole text into tokens at once and ends the list with an END token;
 * an index cursor then moves over that list. The parse methods form a recursive descent whose
 * levels set precedence, from parseExpression down: OR, AND, NOT, predicates, additive,
 * multiplicative, unary, primary. next never moves past END, so peek always has a token, and every
 * error reports the position of the token at the cursor. parseStatement expects the cursor at the
 * start and the text to hold one statement.
 */
package CaltaRia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads SQL text as tokens and parses the statements and expressions the driver rewrites: SELECT
 * queries (with joins, sub-queries, UNION, ODBC {fn ...} escapes, CASE and CAST), CREATE TABLE,
 * CREATE [LOCAL] VIEW and CREATE DATABASE. Any other statement is kept as a RawStatement.
 */
class SqlParser
{
    /** Words that end a select item or a table and so are never read as an alias */
    private static final List<String> CLAUSE_WORDS = Arrays.asList("FROM", "WHERE", "GROUP", "ORDER", "HAVING",
        "UNION", "EXCEPT", "INTERSECT", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "CROSS", "OUTER", "ON", "OPTION",
        "INTO", "WITH", "OFFSET", "FETCH", "FOR", "AND", "OR", "NOT", "AS", "SELECT", "IS", "IN", "LIKE", "BETWEEN",
        "ELSE", "END", "WHEN", "THEN", "ESCAPE", "ASC", "DESC", "ROWS", "ROW", "ONLY", "APPLY");

    /**
     * Kept so that OPTION and the CAST type can be copied as written, cut out by token positions.
     */
    private final String sql;
    private final List<SqlToken> tokens = new ArrayList<SqlToken>();
    private int index;

    /**
     * Bad characters and unterminated quotes already throw here, before any parsing.
     */
    SqlParser(String sql) throws Exception
    {
        this.sql = sql;
        tokenize();
    }

    // ---- tokens ----

    private void tokenize() throws Exception
    {
        int i = 0, n = sql.length();
        while (i < n)
        {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c))
            {
                i++;
            }
            else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-')
            {
                // Stops at the newline without taking it; the newline is then skipped as
                // whitespace, and a comment on the last line runs to the end.
                while (i < n && sql.charAt(i) != '\n')
                    i++;
            }
            else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*')
            {
                // An unclosed block comment swallows the rest of the text without an error, unlike
                // an unclosed quote.
                int end = sql.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 2;
            }
            else if (c == '\'' || ((c == 'N' || c == 'n') && i + 1 < n && sql.charAt(i + 1) == '\''))
            {
                int start = i;
                // Moves onto the quote so readQuoted starts at the opening quote.
                if (c != '\'')
                    i++;
                StringBuilder sb = new StringBuilder();
                i = readQuoted(i, '\'', sb);
                tokens.add(new SqlToken(c == '\'' ? SqlToken.STRING : SqlToken.NSTRING, sb.toString(), start));
            }
            else if (c == '[' || c == '"')
            {
                int start = i;
                StringBuilder sb = new StringBuilder();
                // Brackets and double quotes both give a NAME; inside brackets "]]" stands for one
                // "]", so [a]]b] reads as a]b.
                i = readQuoted(i, c == '[' ? ']' : '"', sb);
                tokens.add(new SqlToken(SqlToken.NAME, sb.toString(), start));
            }
            else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1))))
            {
                int start = i;
                // Takes letters, digits, dots and a sign just after an E, so "1.5e-3" is one
                // token; "12abc" and "1.2.3" also stay single NUMBER tokens. Looking at i - 1
                // stays inside the number, because the first character is always a digit or a dot
                // and so never a sign.
                while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '.'
                    || ((sql.charAt(i) == '+' || sql.charAt(i) == '-') && Character.toUpperCase(sql.charAt(i - 1)) == 'E')))
                    i++;
                tokens.add(new SqlToken(SqlToken.NUMBER, sql.substring(start, i), start));
            }
            else if (Character.isLetter(c) || c == '_' || c == '@' || c == '#')
            {
                int start = i;
                // Words may start with @ or # and may go on with _, @, # or $.
                while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || "_@#$".indexOf(sql.charAt(i)) >= 0))
                    i++;
                tokens.add(new SqlToken(SqlToken.WORD, sql.substring(start, i), start));
            }
            else
            {
                // On the last character there is no pair, so two is empty and the symbol is one
                // character long.
                String two = i + 1 < n ? sql.substring(i, i + 2) : "";
                int length = two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") || two.equals("||") ? 2 : 1;
                // A lone "!" or a character such as ':' throws; "!=" passes as a two-character
                // symbol.
                if (length == 1 && "(),.*+-/%=<>{};?".indexOf(c) < 0)
                    throw new Exception("Unexpected character '" + c + "' at position " + i + ".");
                tokens.add(new SqlToken(SqlToken.SYMBOL, sql.substring(i, i + length), i));
                i += length;
            }
        }
        // END sits at the text's length, so errors at the end report that position.
        tokens.add(new SqlToken(SqlToken.END, "", n));
    }

    /** Reads a quoted text from its opening quote; a doubled closing quote stands for one. */
    private int readQuoted(int i, char close, StringBuilder sb) throws Exception
    {
        // Starts on the opening quote, skips it, and returns the index just past the closing
        // quote; 'it''s' reads as it's.
        for (i++; i < sql.length(); i++)
        {
            char c = sql.charAt(i);
            if (c == close)
            {
                // For a doubled quote, i moves onto the second one, the first is appended, and the
                // loop's i++ steps past the pair.
                if (i + 1 < sql.length() && sql.charAt(i + 1) == close)
                    i++;
                else
                    return i + 1;
            }
            sb.append(c);
        }
        throw new Exception("Unterminated quoted text in the SQL.");
    }

    public SqlToken peek()
    {
        return tokens.get(index);
    }

    private SqlToken peek(int ahead)
    {
        // Clamped to the END token, so looking past the end sees END and never runs off the list.
        return tokens.get(Math.min(index + ahead, tokens.size() - 1));
    }

    public SqlToken next()
    {
        // At END the cursor stays put and END is returned again, so loops that stop on a token
        // cannot overrun.
        SqlToken token = tokens.get(index);
        if (!token.isEnd())
            index++;
        return token;
    }

    /** The next token's text in upper case, without consuming it */
    public String lookahead()
    {
        return peek().text.toUpperCase();
    }

    public void expect(String text) throws Exception
    {
        if (!peek().is(text))
            throw error("Expected '" + text + "' but found '" + peek().text + "'.");
        next();
    }

    private boolean accept(String text)
    {
        if (!peek().is(text))
            return false;
        next();
        return true;
    }

    /** Reads a word or a quoted name. */
    public SqlToken nextName() throws Exception
    {
        if (!peek().isName())
            throw error("Expected a name but found '" + peek().text + "'.");
        return next();
    }

    public Exception error(String message)
    {
        // The position is that of the token at the cursor, not where the failing rule began.
        return new Exception(message + " (position " + peek().position + ")");
    }

    public String getSql()
    {
        return sql;
    }

    /** Where the next token starts in the SQL text */
    public int getPosition()
    {
        return peek().position;
    }

    public boolean isAtEnd()
    {
        return peek().isEnd();
    }

    // ---- statements ----

    /**
     * Reads the leading keywords and hands over to the statement they name.
     */
    public Object parseStatement(StatementReader reader) throws Exception
    {
        Object statement;
        // A leading "(" also starts a query, as in "(SELECT ...) UNION SELECT ...".
        if (peek().is("SELECT") || peek().is("("))
        {
            statement = parseQuery();
        }
        else if (peek().is("CREATE") && peek(1).is("DATABASE"))
        {
            // CreateDatabaseQuery reads from this same cursor, so the semicolon and end checks
            // below still apply after it.
            statement = CreateDatabaseQuery.parse(this);
        }
        else if (peek().is("CREATE") && (peek(1).is("VIEW") || peek(1).is("LOCAL")))
        {
            statement = new ViewDefinition(this, reader);
        }
        else if (peek().is("CREATE") && peek(1).is("TABLE"))
        {
            // This branch and the RawStatement branch return before the semicolon and end checks.
            CreateTableStatement create = new CreateTableStatement(this, reader);
            // The column list that follows the name is kept as written.
            while (!isAtEnd())
                next();
            return create;
        }
        else
        {
            // RawStatement gets the parser with the cursor still on the first token.
            return new RawStatement(this, reader);
        }
        // One trailing semicolon is allowed; any token after it throws, so "SELECT 1; SELECT 2"
        // fails on the second SELECT.
        accept(";");
        if (!isAtEnd())
            throw error("Unexpected '" + peek().text + "'.");
        return statement;
    }

    /** A SELECT, or SELECTs joined by UNION, EXCEPT or INTERSECT */
    public SqlNode parseQuery() throws Exception
    {
        // A parenthesised query may itself be followed by set operations.
        SqlNode query;
        if (accept("("))
        {
            query = parseQuery();
            expect(")");
        }
        else
        {
            query = parseSelect();
        }
        // Operations fold to the left with no precedence among them: A UNION B EXCEPT C gives (A
        // UNION B) EXCEPT C.
        while (peek().is("UNION") || peek().is("EXCEPT") || peek().is("INTERSECT"))
        {
            String word = next().text.toUpperCase();
            // ALL is only looked for after UNION, by short-circuit. After EXCEPT or INTERSECT it
            // stays unread, and the right side's expect("SELECT") then fails on it.
            SetOperation operation = SetOperation.valueOf(word.equals("UNION") && accept("ALL") ? "UNION_ALL" : word);
            SqlNode right;
            if (accept("("))
            {
                right = parseQuery();
                expect(")");
            }
            else
            {
                right = parseSelect();
            }
            query = new CompoundQuery(query, operation, right);
        }
        return query;
    }

    private SelectQuery parseSelect() throws Exception
    {
        // Clauses are read only in this order: items, FROM, WHERE, GROUP BY, HAVING, ORDER BY,
        // OFFSET/FETCH, OPTION. A clause out of order is left unread and trips the end check in
        // parseStatement.
        expect("SELECT");
        boolean distinct = accept("DISTINCT");
        if (!distinct)
            accept("ALL");
        Expression limit = null;
        // TOP takes a single primary, such as TOP 10 or TOP (@n).
        if (accept("TOP"))
            limit = parsePrimary();
        NodeList<ColumnExpression> columns = new NodeList<ColumnExpression>();
        do
        {
            columns.add(parseSelectItem());
        } while (accept(","));
        TableReference from = null;
        if (accept("FROM"))
            from = parseFrom();
        Expression where = accept("WHERE") ? parseExpression() : null;
        NodeList<Expression> groupBy = new NodeList<Expression>();
        if (accept("GROUP"))
        {
            expect("BY");
            do
            {
                groupBy.add(parseExpression());
            } while (accept(","));
        }
        Expression having = accept("HAVING") ? parseExpression() : null;
        NodeList<Expression> orderBy = new NodeList<Expression>();
        if (accept("ORDER"))
        {
            expect("BY");
            do
            {
                Expression item = parseExpression();
                // Without DESC the item is ascending; ASC is only skipped.
                boolean descending = accept("DESC");
                if (!descending)
                    accept("ASC");
                orderBy.add(new SortItem(item, descending));
            } while (accept(","));
        }
        Expression offset = null, fetch = null;
        // FETCH is only looked for after OFFSET; ROW or ROWS and NEXT or FIRST are accepted alike.
        if (accept("OFFSET"))
        {
            offset = parseExpression();
            if (!accept("ROWS"))
                expect("ROW");
            if (accept("FETCH"))
            {
                if (!accept("NEXT"))
                    expect("FIRST");
                fetch = parseExpression();
                if (!accept("ROWS"))
                    expect("ROW");
                expect("ONLY");
            }
        }
        String options = null;
        if (peek().is("OPTION"))
        {
            // The text runs from the OPTION keyword to the start of the next token and is then
            // trimmed, so "OPTION (MAXDOP 1)" is kept as written, without trailing space.
            int start = getPosition();
            next();
            skipParenthesized();
            options = sql.substring(start, getPosition()).trim();
        }
        return new SelectQuery(columns, where, orderBy, limit, groupBy, having, from, offset, null, null, fetch, distinct, options);
    }

    private void skipParenthesized() throws Exception
    {
        expect("(");
        // Each pass checks the token at the cursor and then consumes it. For "(a(b))" depth goes
        // 1, 1, 2, 1, 0, and the loop ends just after the matching ")".
        for (int depth = 1; depth > 0; next())
        {
            if (isAtEnd())
                throw error("Expected ')'.");
            depth += peek().is("(") ? 1 : peek().is(")") ? -1 : 0;
        }
    }

    /** expression [[AS] alias], or * and t.* */
    private ColumnExpression parseSelectItem() throws Exception
    {
        // Any expression may be an item; "*" and "t.*" come back from parsePrimary as
        // WildcardType.
        Expression value = parseExpression();
        String alias = parseAlias();
        ColumnExpression column;
        // A ColumnExpression whose getValue is null is used as the item itself; any other
        // expression is wrapped in a new one.
        if (value instanceof ColumnExpression && ((ColumnExpression) value).getValue() == null)
            column = (ColumnExpression) value;
        else
            column = new ColumnExpression(value);
        if (alias != null)
            column.setAlias(alias);
        return column;
    }

    private String parseAlias() throws Exception
    {
        // After AS any token is taken as the alias, even a keyword.
        if (accept("AS"))
            return next().text;
        SqlToken token = peek();
        // Without AS, a quoted name, a string or a word outside CLAUSE_WORDS is an alias. "SELECT
        // a b FROM t" names a as b, while in "SELECT a FROM t" FROM is never taken.
        if (token.kind == SqlToken.NAME || token.kind == SqlToken.STRING
            || (token.kind == SqlToken.WORD && !CLAUSE_WORDS.contains(token.text.toUpperCase())))
            return next().text;
        return null;
    }

    /** The first table of FROM, with the rest chained on it as joins */
    private TableReference parseFrom() throws Exception
    {
        // Tables form a chain: each table's join holds the next table. So "a JOIN b ON x LEFT JOIN
        // c ON y" gives a -> b -> c, with each condition on the join that leads to its table.
        TableReference first = parseTable();
        TableReference current = first;
        while (true)
        {
            String type;
            if (accept(","))
                type = ",";
            else if (accept("JOIN"))
                type = "INNER";
            else if (peek().is("INNER") || peek().is("LEFT") || peek().is("RIGHT") || peek().is("FULL") || peek().is("CROSS"))
            {
                // The type is the word upper-cased, such as LEFT; OUTER may follow and is dropped.
                type = next().text.toUpperCase();
                accept("OUTER");
                expect("JOIN");
            }
            else
                break;
            TableReference table = parseTable();
            Expression condition = null;
            // Commas and CROSS joins take no ON; every other join requires one.
            if (!type.equals(",") && !type.equals("CROSS"))
            {
                expect("ON");
                condition = parseExpression();
            }
            current.setJoin(new JoinClause(type, table, condition));
            current = table;
        }
        return first;
    }

    private TableReference parseTable() throws Exception
    {
        TableReference table;
        // A derived table is recognised only when "(" is directly followed by SELECT; "((SELECT
        // ...))" falls through to names and fails there.
        if (peek().is("(") && peek(1).is("SELECT"))
        {
            next();
            SqlNode query = parseQuery();
            expect(")");
            // A derived table holding a set operation throws.
            if (!(query instanceof SelectQuery))
                throw error("A derived table must be a single SELECT.");
            table = new TableReference((SelectQuery) query, null);
        }
        else
        {
            List<String> parts = parseNameParts();
            // At four parts the name is refused here, though parseNameParts allows it.
            if (parts.size() > 3)
                throw error("Tables of linked servers are not read.");
            // Pads in front with nulls: "t" gives [null, null, t] and "s.t" gives [null, s, t].
            while (parts.size() < 3)
                parts.add(0, null);
            table = new TableReference(parts.get(parts.size() - 3), parts.get(parts.size() - 2), parts.get(parts.size() - 1), null);
        }
        table.setAlias(parseAlias());
        return table;
    }

    /** name[.name...] */
    List<String> parseNameParts() throws Exception
    {
        List<String> parts = new ArrayList<String>();
        parts.add(nextName().text);
        // A dot is consumed only when a name follows, so "t.*" leaves ".*" for parsePrimary.
        while (peek().is(".") && peek(1).isName())
        {
            next();
            parts.add(next().text);
        }
        if (parts.size() > 4)
            throw error("A name has at most four parts.");
        return parts;
    }

    // ---- expressions ----

    public Expression parseExpression() throws Exception
    {
        // OR binds loosest and groups to the left: a OR b OR c gives (a OR b) OR c.
        Expression left = parseAnd();
        while (accept("OR"))
            left = new CompoundCriterion(left, LogicalOperator.Or, parseAnd());
        return left;
    }

    private Expression parseAnd() throws Exception
    {
        Expression left = parseNot();
        while (accept("AND"))
            left = new CompoundCriterion(left, LogicalOperator.And, parseNot());
        return left;
    }

    private Expression parseNot() throws Exception
    {
        // NOT is kept as a one-argument NOT call, and it binds looser than a comparison, so NOT a
        // = b gives NOT(a = b); recursion allows NOT NOT a.
        if (accept("NOT"))
            return new FunctionCall("NOT", arguments(parseNot()));
        return parsePredicate();
    }

    private Expression parsePredicate() throws Exception
    {
        if (peek().is("EXISTS"))
        {
            next();
            expect("(");
            Expression query = new SubQuery(parseQuery());
            expect(")");
            // EXISTS becomes a call whose single argument is the sub-query.
            return new FunctionCall("EXISTS", arguments(query));
        }
        Expression left = parseAdditive();
        SqlToken token = peek();
        // Only a SYMBOL token's text is passed; every other kind of token passes empty text.
        ComparisonOperator operator = ComparisonOperator.of(token.kind == SqlToken.SYMBOL ? token.text : "");
        if (operator != null)
        {
            next();
            String modifier = null;
            // A modifier turns "x > ALL (SELECT ...)" into a comparison against the sub-query,
            // which parseAdditive reaches through parsePrimary's "(" branch.
            if (peek().is("ANY") || peek().is("ALL") || peek().is("SOME"))
                modifier = next().text.toUpperCase();
            return new Comparison(left, operator, modifier, parseAdditive(), null);
        }
        if (accept("IS"))
        {
            operator = accept("NOT") ? ComparisonOperator.IS_NOT : ComparisonOperator.IS;
            expect("NULL");
            // Only NULL may follow IS; the right side is a null literal.
            return new Comparison(left, operator, null, new Literal((Object) null), null);
        }
        // NOT is consumed only when LIKE, IN or BETWEEN follows, so a NOT that begins anything
        // else is left alone.
        boolean not = peek().is("NOT") && (peek(1).is("LIKE") || peek(1).is("IN") || peek(1).is("BETWEEN"));
        if (not)
            next();
        if (accept("LIKE"))
        {
            Expression pattern = parseAdditive();
            String options = null;
            if (accept("ESCAPE"))
                options = "ESCAPE " + new ExpressionRenderer().render(parsePrimary());
            return new Comparison(left, not ? ComparisonOperator.NOT_LIKE : ComparisonOperator.LIKE, null, pattern, options);
        }
        if (accept("IN"))
        {
            expect("(");
            Expression right;
            // IN takes either a sub-query or a list of full expressions.
            if (peek().is("SELECT"))
            {
                right = new SubQuery(parseQuery());
            }
            else
            {
                List<Expression> values = new ArrayList<Expression>();
                do
                {
                    values.add(parseExpression());
                } while (accept(","));
                right = new ValueList(values.toArray(new Expression[0]));
            }
            expect(")");
            return new Comparison(left, not ? ComparisonOperator.NOT_IN : ComparisonOperator.IN, null, right, null);
        }
        if (accept("BETWEEN"))
        {
            // The bounds are read at the additive level, so the AND between them is not a logical
            // AND: "x BETWEEN 1 AND 2 AND y" gives (x BETWEEN 1, 2) AND y.
            Expression low = parseAdditive();
            expect("AND");
            Expression high = parseAdditive();
            return new Comparison(left, not ? ComparisonOperator.NOT_BETWEEN : ComparisonOperator.BETWEEN, null,
                new ValueList(new Expression[] { low, high }), null);
        }
        return left;
    }

    private Expression parseAdditive() throws Exception
    {
        Expression left = parseMultiplicative();
        // "+", "-" and "||" share one level and group to the left, each kept as a call named by
        // its symbol: a - b - c gives (a - b) - c.
        while (peek().is("+") || peek().is("-") || peek().is("||"))
            left = new FunctionCall(next().text, arguments(left, parseMultiplicative()));
        return left;
    }

    private Expression parseMultiplicative() throws Exception
    {
        Expression left = parseUnary();
        while (peek().is("*") || peek().is("/") || peek().is("%"))
            left = new FunctionCall(next().text, arguments(left, parseUnary()));
        return left;
    }

    private Expression parseUnary() throws Exception
    {
        // A unary plus is dropped.
        if (accept("+"))
            return parseUnary();
        if (accept("-"))
        {
            // A minus before a number folds into a negative literal, so -5 is the literal "-5",
            // while -x becomes a one-argument "-" call.
            if (peek().kind == SqlToken.NUMBER)
                return new Literal(ValueType.NUMBER, "-" + next().text);
            return new FunctionCall("-", arguments(parseUnary()));
        }
        return parsePrimary();
    }

    private Expression parsePrimary() throws Exception
    {
        SqlToken token = peek();
        switch (token.kind)
        {
            case SqlToken.NUMBER:
                next();
                return new Literal(ValueType.NUMBER, token.text);
            case SqlToken.STRING:
                next();
                return new Literal(ValueType.STRING, token.text);
            case SqlToken.NSTRING:
                next();
                return new Literal(ValueType.NSTRING, token.text);
            case SqlToken.END:
                throw error("The statement ended prematurely.");
        }
        if (accept("("))
        {
            // Parentheses leave no node of their own; the inner expression or sub-query is
            // returned.
            Expression inner = peek().is("SELECT") ? new SubQuery(parseQuery()) : parseExpression();
            expect(")");
            return inner;
        }
        if (accept("{"))
        {
            // ODBC escape: {fn NAME(args)}; the name keeps its "fn " prefix.
            expect("fn");
            String name = nextName().text;
            FunctionCall call = parseCall(null, "fn " + name);
            expect("}");
            return call;
        }
        // Reached only where an operand is expected, as in SELECT * or COUNT(*); multiplication is
        // taken earlier by parseMultiplicative.
        if (accept("*"))
            return new WildcardType();
        // A "?" parameter marker becomes a ColumnExpression named "?".
        if (accept("?"))
            return new ColumnExpression("?");
        if (token.is("NULL"))
        {
            next();
            return new Literal((Object) null);
        }
        if (token.is("CASE"))
            return parseCase();
        if (token.is("CAST") && peek(1).is("("))
        {
            next();
            next();
            Expression value = parseExpression();
            expect("AS");
            int start = getPosition();
            // Copies the type as written up to the ")" that closes CAST, counting nested
            // parentheses. In "CAST(a AS DECIMAL(10, 2))" depth rises to 1 at "(" and falls back
            // to 0 at its ")", so the loop stops on the last ")" and the type is "DECIMAL(10, 2)".
            for (int depth = 0; depth > 0 || !peek().is(")"); next())
            {
                if (isAtEnd())
                    throw error("Expected ')'.");
                depth += peek().is("(") ? 1 : peek().is(")") ? -1 : 0;
            }
            String type = sql.substring(start, getPosition()).trim();
            // Consumes the ")" that closes CAST.
            next();
            return new FunctionCall("CAST", arguments(value, new Literal(ValueType.STRING, type)));
        }
        // A word in CLAUSE_WORDS cannot start a name, except LEFT or RIGHT directly followed by
        // "(", which are read as function calls. Quoted names such as [FROM] are not WORD tokens
        // and pass.
        if (!token.isName() || (token.kind == SqlToken.WORD && CLAUSE_WORDS.contains(token.text.toUpperCase())
            && !((token.is("LEFT") || token.is("RIGHT")) && peek(1).is("("))))
            throw error("Unexpected '" + token.text + "'.");
        List<String> parts = parseNameParts();
        // The last part is the column or function name, and the parts before it form the
        // qualifier: "s.t.c" gives qualifier [null, s, t] and name c.
        String name = parts.remove(parts.size() - 1);
        TableReference qualifier = qualifier(parts);
        if (peek().is("("))
            return parseCall(qualifier, name);
        if (peek().is(".") && peek(1).is("*"))
        {
            next();
            next();
            // The name before ".*" joins the qualifier, so "s.t.*" gives [null, s, t].
            return new WildcardType(qualifier(parts, name));
        }
        return new ColumnExpression(qualifier, name);
    }

    /**
     * Gives null when there are no parts; otherwise it pads in front to three like parseTable and
     * keeps the last three, so a longer list loses its first parts.
     */
    private static TableReference qualifier(List<String> parts, String... more)
    {
        List<String> all = new ArrayList<String>(parts);
        all.addAll(Arrays.asList(more));
        if (all.isEmpty())
            return null;
        while (all.size() < 3)
            all.add(0, null);
        return new TableReference(all.get(all.size() - 3), all.get(all.size() - 2), all.get(all.size() - 1), null);
    }

    private FunctionCall parseCall(TableReference qualifier, String name) throws Exception
    {
        expect("(");
        NodeList<Expression> args = new NodeList<Expression>();
        String modifiers = null;
        // One DISTINCT or ALL is kept as the call's modifier, as in COUNT(DISTINCT x).
        if (peek().is("DISTINCT") || peek().is("ALL"))
            modifiers = next().text.toUpperCase();
        // An empty argument list, as in f(), is allowed.
        if (!peek().is(")"))
        {
            do
            {
                args.add(parseExpression());
            } while (accept(","));
        }
        expect(")");
        return new FunctionCall(name, qualifier, args, modifiers);
    }

    /**
     * CASE [operand] WHEN a THEN b ... [ELSE c] END, kept as a CASE call whose arguments are the
     * operand (null when absent), each WHEN and THEN, and the ELSE value.
     */
    private Expression parseCase() throws Exception
    {
        expect("CASE");
        NodeList<Expression> args = new NodeList<Expression>();
        // The operand slot is always filled, with null when WHEN follows CASE. Without ELSE the
        // count is odd (1 + 2 per WHEN) and with ELSE it is even: "CASE WHEN a THEN 1 ELSE 2 END"
        // gives [null, a, 1, 2], and "CASE x WHEN 1 THEN 'a' END" gives [x, 1, 'a'].
        args.add(peek().is("WHEN") ? null : parseExpression());
        while (accept("WHEN"))
        {
            args.add(parseExpression());
            expect("THEN");
            args.add(parseExpression());
        }
        if (accept("ELSE"))
            args.add(parseExpression());
        expect("END");
        return new FunctionCall("CASE", args);
    }

    private static NodeList<Expression> arguments(Expression... values)
    {
        // Gathers operands into the NodeList that FunctionCall takes, keeping their order.
        NodeList<Expression> list = new NodeList<Expression>();
        list.addAll(Arrays.asList(values));
        return list;
    }
}
