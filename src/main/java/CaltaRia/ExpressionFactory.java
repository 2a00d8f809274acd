/*
 * Evaluates a query's expressions against one row at a time and reports their SQL types. evaluate
 * dispatches on the kind of node, test gives three-valued results for conditions, and comparisons
 * are handed to ComparisonCondition with this object as their context. Sub-queries are planned
 * first through planSubQueries; each one then gets a single ServerSubQuery, made on first use and
 * kept for later rows. typeOf and typeOfValue resolve types through ExpressionTypeResolver and the
 * session's functions.
 */
package CaltaRia;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Evaluates the expressions of a query over the rows of a RowSource: literals, the row's
 * columns, arithmetic, CASE, the driver's functions (FunctionSelector), comparisons
 * (ComparisonCondition) and AND, OR and NOT in three-valued logic (null is UNKNOWN), and
 * sub-queries (ServerSubQuery).
 */
class ExpressionFactory implements EvalContext, ExecutionContext
{
    /**
     * The one context given to every condition this factory prepares, built over fresh
     * QueryOptions.
     */
    private final ClientContext clientContext = new ClientContext(new QueryOptions());
    private final SessionContext session;
    private String sourceResolvesFunctions;
    /**
     * Passed to each sub-query plan as the name by which the outer row's table is known.
     */
    private String tableName;
    /**
     * Both maps key by identity, so two sub-queries with the same text are planned and run
     * separately.
     */
    private final Map<SubQuery, ServerSubQuery> subQueries = new IdentityHashMap<SubQuery, ServerSubQuery>();
    private final Map<SubQuery, SubQueryNode> planned = new IdentityHashMap<SubQuery, SubQueryNode>();

    public ExpressionFactory(SessionContext session, Object parent, Object options, ColumnMetadata[] columns)
    {
        this.session = session;
    }

    public void setOption(ExpressionOption option, String value)
    {
        sourceResolvesFunctions = value;
    }

    /** The name or alias the rows' table is qualified by in the query */
    public void setTableName(String tableName)
    {
        this.tableName = tableName;
    }

    @Override
    public ClientContext getClientContext()
    {
        return clientContext;
    }

    @Override
    public Settings getSettings()
    {
        // Every factory returns the shared Settings.instance.
        return Settings.instance;
    }

    /** The java.sql.Types code of the expression's values, as ExpressionTypeResolver resolves it */
    public int typeOf(Expression e, ColumnMetadata[] fields) throws Exception
    {
        // A column with a value attached stands for that value and takes its type.
        if (e instanceof ColumnExpression && ((ColumnExpression) e).getValue() != null)
            return typeOf(((ColumnExpression) e).getValue(), fields);
        List<ParameterExpression> arguments = new ArrayList<ParameterExpression>();
        // A binary operator reaches the resolver as three arguments, its text and then both
        // operands, so a + b gives '+', a, b; anything else, unary minus included, is one
        // argument.
        if (isOperator(e) && ((FunctionCall) e).getArguments().size() == 2)
        {
            // The operator's text, then its operands.
            arguments.add(new ParameterExpression(new Literal(ValueType.STRING, ((FunctionCall) e).getFunctionName())));
            for (Expression operand : ((FunctionCall) e).getArguments())
                arguments.add(new ParameterExpression(operand));
        }
        else
            arguments.add(new ParameterExpression(e));
        ExpressionTypeResolver resolver = new ExpressionTypeResolver(null, arguments);
        resolver.setSource(e);
        // The resolver gets a context over the same columns, so its own type questions come back
        // to typeOfValue.
        return resolver.resolveType(new ExpressionContext(this, fields)).sqlType;
    }

    private static boolean isOperator(Expression e)
    {
        // The name must occur within the text "+ - * / % ||", so "-" and "||" match while "CASE"
        // does not.
        return e instanceof FunctionCall && "+ - * / % ||".contains(((FunctionCall) e).getFunctionName());
    }

    /** The type of a value: a column's, a literal's, a function's result, the first THEN of CASE */
    int typeOfValue(Expression e, ColumnMetadata[] fields) throws Exception
    {
        if (e instanceof ColumnExpression && ((ColumnExpression) e).getValue() != null)
            return typeOfValue(((ColumnExpression) e).getValue(), fields);
        // A bare column takes its declared type; a name missing from fields throws from indexOf.
        if (e instanceof ColumnExpression)
            return fields[indexOf((ColumnExpression) e, fields)].getDataType();
        if (e instanceof Literal)
        {
            ValueType type = ((Literal) e).getType();
            // Up to nine digits with an optional minus is INTEGER, so "123" and "-999999999" are
            // INTEGER while "1234567890" and "1.5" are DOUBLE; a NULL literal is Types.NULL and
            // any other literal VARCHAR.
            return type == ValueType.NUMBER ? (((Literal) e).getValue().matches("-?\\d{1,9}") ? Types.INTEGER : Types.DOUBLE)
                : type == ValueType.NULL ? Types.NULL : Types.VARCHAR;
        }
        // A unary operator takes its operand's type; a binary one goes back through typeOf and the
        // resolver.
        if (isOperator(e))
            return ((FunctionCall) e).getArguments().size() == 1 ? typeOf(((FunctionCall) e).getArguments().get(0), fields) : typeOf(e, fields);
        if (e instanceof FunctionCall)
        {
            // A function the session knows gives its declared result type, and this is checked
            // before CASE is considered.
            AbstractFunction function = session.getFunctions().getFunction(((FunctionCall) e).getFunctionName());
            if (function != null)
                return function.getResultType();
            // CASE arguments are laid out as operand, WHEN, THEN, and so on, so index 2 is the
            // first result value.
            if (((FunctionCall) e).getFunctionName().equals("CASE"))
                return typeOf(((FunctionCall) e).getArguments().get(2), fields);
        }
        // Anything not recognised is typed VARCHAR.
        return Types.VARCHAR;
    }

    private int indexOf(ColumnExpression column, ColumnMetadata[] fields) throws Exception
    {
        for (int i = 0; i < fields.length; i++)
        {
            if (Platform.sameName(column.getName(), fields[i].getColumnName()))
                return i;
        }
        // The first match wins; when nothing matches, a Query error naming the column is raised.
        throw ErrorFactory.create("Query", "Invalid column name '{0}'.", new Object[] { column.getName() });
    }

    /** The value of the expression on the row's current values */
    public Object evaluate(Expression e, RowSource row) throws Exception
    {
        if (e instanceof ColumnExpression && ((ColumnExpression) e).getValue() != null)
            return evaluate(((ColumnExpression) e).getValue(), row);
        // The value is read at the column's position in the row's own fields.
        if (e instanceof ColumnExpression)
            return row.getValue(indexOf((ColumnExpression) e, row.getFields()));
        if (e instanceof Literal)
            return literal((Literal) e);
        // A condition used as a value gives TRUE, FALSE or null.
        if (e instanceof Comparison || e instanceof CompoundCriterion)
            return test(e, row);
        if (e instanceof SubQuery)
        {
            // A scalar sub-query gives its first column, null when it returns no row, and an error
            // when it returns more than one.
            List<Object[]> rows = runSubQuery((SubQuery) e, row, false).getRows();
            if (rows.size() > 1)
                throw ErrorFactory.create("Query", "Subquery returned more than 1 value.", new Object[0]);
            return rows.isEmpty() ? null : rows.get(0)[0];
        }
        if (e instanceof FunctionCall)
            return call((FunctionCall) e, row);
        // Any other kind of node, a bare value list for one, cannot be evaluated on its own.
        throw ErrorFactory.create("Query", "The expression {0} is not supported in a query on DUAL.", new Object[] { new ExpressionRenderer().render(e) });
    }

    private Object literal(Literal literal)
    {
        if (literal.isNull())
            return null;
        if (literal.getType() != ValueType.NUMBER)
            return literal.getValue();
        String text = literal.getValue();
        // The same nine-digit bound as typeOfValue: "42" becomes an Integer, "12345678901" a Long
        // and "2.5" a Double.
        if (text.matches("-?\\d{1,9}"))
            return Integer.valueOf(text);
        return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : (Object) Double.valueOf(text);
    }

    private Object call(FunctionCall call, RowSource row) throws Exception
    {
        String name = call.getFunctionName();
        List<Expression> arguments = call.getArguments();
        if (name.equals("CASE"))
        {
            // The operand (or null), each WHEN and THEN, then the ELSE value if there is one.
            Object operand = arguments.get(0) == null ? null : evaluate(arguments.get(0), row);
            // The simple CASE operand has been evaluated once above; for a searched CASE
            // arguments[0] is null.
            int i = 1;
            // Pairs are read while both parts exist: for [x, 1, 'a', 2, 'b', 'c'] the pairs are
            // (1, 'a') and (2, 'b'), and the loop stops at i = 5.
            for (; i + 1 < arguments.size(); i += 2)
            {
                // A searched WHEN is tested as a condition, and a simple one compares the operand
                // with the WHEN value by =; only TRUE matches, so an UNKNOWN result moves on.
                Boolean match = arguments.get(0) == null ? test(arguments.get(i), row)
                    : condition(new SqlComparison(arguments.get(0), ComparisonOperator.EQUAL, arguments.get(i)), new SqlValue(operand), value(arguments.get(i), row));
                if (Boolean.TRUE.equals(match))
                    return evaluate(arguments.get(i + 1), row);
            }
            // A leftover argument is the ELSE: with six arguments i = 5 < 6 gives 'c'; with five
            // arguments i = 5 is not below 5, so the result is null.
            return i < arguments.size() ? evaluate(arguments.get(i), row) : null;
        }
        // These are conditions, so they get three-valued results from test.
        if (name.equals("NOT") || name.equals("EXISTS"))
            return test(call, row);
        // Every argument is evaluated before the function is looked up, so an error in any
        // argument is raised first.
        Object[] values = new Object[arguments.size()];
        for (int i = 0; i < values.length; i++)
            values[i] = evaluate(arguments.get(i), row);
        // A session function with the same name takes precedence over the built-in || and
        // arithmetic.
        AbstractFunction function = session.getFunctions().getFunction(name);
        if (function != null)
            return function.evaluate(this, values);
        // Concatenation is NULL when either side is NULL; otherwise it joins their string forms,
        // so 'a' || 1 gives "a1".
        if (name.equals("||"))
            return values[0] == null || values[1] == null ? null : values[0].toString() + values[1];
        // Only single-character names reach arithmetic.
        if ("+-*/%".contains(name) && name.length() == 1)
            return arithmetic(name.charAt(0), values);
        // Anything left, such as an unknown name or a multi-character operator, is reported as an
        // unsupported function.
        throw ErrorFactory.create("Function", "The function [{0}] is not supported.", new Object[] { name });
    }

    private Object arithmetic(char operator, Object[] values) throws Exception
    {
        for (Object value : values)
        {
            // Any NULL operand makes the result NULL.
            if (value == null)
                return null;
        }
        // Unary minus is computed as 0 - x, so -5 stays an Integer; unary + returns its operand
        // unchanged.
        if (values.length == 1)
            return operator == '-' ? arithmetic('-', new Object[] { Integer.valueOf(0), values[0] }) : values[0];
        // + with a string on either side concatenates: 'a' + 1 gives "a1" and 1 + '2' gives "12".
        if (operator == '+' && (values[0] instanceof String || values[1] instanceof String))
            return values[0].toString() + values[1];
        // Other operands are read as decimals from their text, so with these operators a string
        // must hold a number.
        BigDecimal a = new BigDecimal(values[0].toString()), b = new BigDecimal(values[1].toString());
        // The result is whole unless an operand is a Double, Float or BigDecimal.
        boolean whole = !(isFraction(values[0]) || isFraction(values[1]));
        BigDecimal result;
        switch (operator)
        {
        case '+': result = a.add(b); break;
        case '-': result = a.subtract(b); break;
        case '*': result = a.multiply(b); break;
        // The remainder takes the sign of the dividend, so -7 % 2 is -1.
        case '%': result = a.remainder(b); break;
        default:
            if (b.signum() == 0)
                throw ErrorFactory.create("Query", "Divide by zero error encountered.", new Object[0]);
            // Whole division truncates toward zero, so 7 / 2 is 3 and -7 / 2 is -3; otherwise the
            // quotient is rounded to 16 significant digits.
            result = whole ? a.divideToIntegralValue(b) : a.divide(b, java.math.MathContext.DECIMAL64);
        }
        // A fractional operand makes the result a Double even when its value is whole, so 1.5 * 2
        // gives 3.0.
        if (!whole)
            return Double.valueOf(result.doubleValue());
        // A whole result within plus or minus Integer.MAX_VALUE stays an Integer and a larger one
        // becomes a Long: 2000000000 + 2000000000 gives the Long 4000000000.
        return result.abs().compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0 ? (Object) Integer.valueOf(result.intValue()) : (Object) Long.valueOf(result.longValue());
    }

    private static boolean isFraction(Object value)
    {
        return value instanceof Double || value instanceof Float || value instanceof BigDecimal;
    }

    /** TRUE, FALSE or null for UNKNOWN */
    public Boolean test(Expression e, RowSource row) throws Exception
    {
        if (e instanceof CompoundCriterion)
        {
            CompoundCriterion c = (CompoundCriterion) e;
            // Both sides are evaluated every time, even when one side alone already decides the
            // result.
            Boolean left = test(c.getLeft(), row);
            Boolean right = test(c.getRight(), row);
            if (c.getOperator() == LogicalOperator.And)
                return and(left, right);
            // OR is built as NOT (NOT a AND NOT b), so TRUE OR null gives TRUE and FALSE OR null
            // gives null.
            return not(and(not(left), not(right)));
        }
        if (e instanceof FunctionCall && ((FunctionCall) e).getFunctionName().equals("NOT"))
        {
            return not(test(((FunctionCall) e).getArguments().get(0), row));
        }
        if (e instanceof FunctionCall && ((FunctionCall) e).getFunctionName().equals("EXISTS"))
            return Boolean.valueOf(!runSubQuery((SubQuery) ((FunctionCall) e).getArguments().get(0), row, true).getRows().isEmpty());
        if (!(e instanceof Comparison))
        {
            Object value = evaluate(e, row);
            return value == null ? null : value instanceof Boolean ? (Boolean) value : Boolean.valueOf(NumberParser.toDouble(value, 0) != 0);
        }
        Comparison c = (Comparison) e;
        ComparisonOperator operator = c.getOperator();
        SqlValue left = value(c.getLeft(), row);
        switch (operator)
        {
        case NOT_LIKE:
            // NOT LIKE is the negation of LIKE, so an UNKNOWN LIKE stays UNKNOWN.
            return not(compare(c, left, ComparisonOperator.LIKE, value(c.getRight(), row)));
        case BETWEEN:
        case NOT_BETWEEN:
            // The right side is a two-value list of the low and high bounds, so x BETWEEN 1 AND 5
            // is x >= 1 AND x <= 5.
            Expression[] bounds = ((ValueList) c.getRight()).getValues();
            Boolean between = and(compare(c, left, ComparisonOperator.BIGGER_EQUAL, value(bounds[0], row)),
                compare(c, left, ComparisonOperator.SMALLER_EQUAL, value(bounds[1], row)));
            return operator == ComparisonOperator.BETWEEN ? between : not(between);
        case IN:
        case NOT_IN:
            // Only IN with a sub-query goes through NestedQueryComparison over its rows; NOT IN
            // and value lists are compared against the list of values.
            if (c.getRight() instanceof SubQuery && operator == ComparisonOperator.IN)
                return condition(new NestedQueryComparison(c.getLeft(), c.getRight()), left, runSubQuery((SubQuery) c.getRight(), row, false));
            return compare(c, left, operator, new SqlValueList(values(c.getRight(), row)));
        default:
            if (c.getModifier() == null)
                return compare(c, left, operator, value(c.getRight(), row));
            // ANY/SOME: TRUE when the comparison is TRUE for one value; x op ALL (...) is
            // NOT (x op' ANY (...)) with the opposite operator.
            boolean all = c.getModifier().equals("ALL");
            // Any modifier other than ALL, SOME included, is handled as ANY; any becomes null
            // after an UNKNOWN result and stays null unless a later value is TRUE.
            Boolean any = Boolean.FALSE;
            for (SqlValue value : values(c.getRight(), row))
            {
                // For 5 > ALL (1, 7) the negated test 5 <= 1 is FALSE, then 5 <= 7 is TRUE, so the
                // result is FALSE.
                Boolean match = compare(c, left, all ? negate(operator) : operator, value);
                if (Boolean.TRUE.equals(match))
                    return all ? Boolean.FALSE : match;
                any = match == null ? null : any;
            }
            // An empty list gives FALSE for ANY and TRUE for ALL.
            return all ? not(any) : any;
        }
    }

    private SqlValue value(Expression e, RowSource row) throws Exception
    {
        return new SqlValue(evaluate(e, row));
    }

    /** The values of a list, or the first column of a sub-query's rows */
    private List<SqlValue> values(Expression e, RowSource row) throws Exception
    {
        List<SqlValue> values = new ArrayList<SqlValue>();
        if (e instanceof SubQuery)
        {
            for (Object[] values2 : runSubQuery((SubQuery) e, row, false).getRows())
                values.add(new SqlValue(values2[0]));
        }
        else
        {
            for (Expression value : ((ValueList) e).getValues())
                values.add(value(value, row));
        }
        return values;
    }

    private static Boolean not(Boolean value)
    {
        return value == null ? null : Boolean.valueOf(!value);
    }

    private static Boolean and(Boolean left, Boolean right)
    {
        // FALSE outweighs UNKNOWN: FALSE AND null is FALSE, while TRUE AND null is null.
        return Boolean.FALSE.equals(left) || Boolean.FALSE.equals(right) ? Boolean.FALSE : left == null || right == null ? null : Boolean.TRUE;
    }

    private static ComparisonOperator negate(ComparisonOperator operator)
    {
        // Gives the opposite operator, so x < y negates to x >= y; BIGGER_EQUAL and any operator
        // not listed give SMALLER.
        switch (operator)
        {
        case EQUAL: return ComparisonOperator.NOT_EQUAL;
        case NOT_EQUAL: return ComparisonOperator.EQUAL;
        case SMALLER: return ComparisonOperator.BIGGER_EQUAL;
        case SMALLER_EQUAL: return ComparisonOperator.BIGGER;
        case BIGGER: return ComparisonOperator.SMALLER_EQUAL;
        default: return ComparisonOperator.SMALLER;
        }
    }

    private Boolean compare(Comparison c, SqlValue left, ComparisonOperator operator, SqlValue right) throws Exception
    {
        // Keeps the source expressions for typing but uses the operator passed in, which may
        // differ from the comparison's own.
        return condition(new SqlComparison(c.getLeft(), operator, c.getRight()), left, right);
    }

    /** The comparison's result on the two values, by its ComparisonCondition: TRUE, FALSE or null */
    private Boolean condition(SqlComparison source, SqlValue left, SqlValue right) throws Exception
    {
        // A new condition each time: the values already computed are wrapped as parameter
        // operands, and the condition is prepared against this factory as its ExecutionContext.
        ComparisonCondition condition = new ComparisonCondition(source, null, null, false);
        condition.setOperands(new ParameterOperand(left), new ParameterOperand(right));
        condition.prepare(this);
        // The Boolean is TRUE, FALSE, or null for UNKNOWN.
        return (Boolean) condition.evaluate(left, right).getValue();
    }

    /**
     * Plans each sub-query of the query before a row is read, as ExpressionCollector finds them in
     * its sources, with the columns of the rows it reads: a sub-query the server can't run fails
     * here, even where no row evaluates it.
     */
    public void planSubQueries(List<ExprNode> found, ColumnMetadata[] fields) throws Exception
    {
        for (ExprNode node : found)
        {
            // Each found node must be a SubQuery, because it is cast; a node already planned is
            // not planned again.
            if (!planned.containsKey(node))
                planned.put((SubQuery) node, new SubQueryNode(((SubQuery) node).getQuery(), tableName, fields));
        }
    }

    /**
     * The rows of a sub-query for the row, run on the server by its operator (ServerSubQuery),
     * which is made once for each sub-query of the query.
     */
    private SubqueryValues runSubQuery(SubQuery query, RowSource row, boolean anyColumns) throws Exception
    {
        ServerSubQuery operator = subQueries.get(query);
        // Made on first use and reused for every later row; anyColumns counts only in that first
        // call, so a sub-query first met through EXISTS keeps that setting.
        if (operator == null)
        {
            // A sub-query not given to planSubQueries has no entry, so null is passed as its plan.
            operator = new ServerSubQuery(planned.get(query), anyColumns, session.getExecutor(), session);
            subQueries.put(query, operator);
        }
        return operator.evaluate(this, row);
    }
}
