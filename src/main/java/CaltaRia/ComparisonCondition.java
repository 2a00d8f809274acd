/*
 * Represents one comparison predicate of a query, which it can both evaluate and render as SQL
 * text for a derived table's source. The constructor picks an Evaluator strategy from the operator
 * once. prepare passes the client context and both operands to that strategy, and evaluate
 * delegates to it. Evaluator.evaluate yields UNKNOWN for NULL operands unless a subclass turns
 * that check off. buildCondition produces a PushdownResult in one of two forms. It is either a
 * list of IN or equality clauses built from subquery rows or value lists, or the source comparison
 * rendered after parameters are inlined and columns remapped, with an optional value propagation
 * filter.
 */
package CaltaRia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ComparisonCondition extends PredicateNode implements ConditionNode {

    /**
     * Query source for a subquery side; may be null, in which case getSourceName returns null and
     * hasSubquery falls back to the parent class.
     */
    private QuerySource subquery;

    private ComparisonOperator operator;

    /**
     * Strategy chosen once in the constructor; prepare, evaluate and evaluateAgain all go through
     * it.
     */
    private Evaluator evaluator;

    /**
     * True for operators compared against a value and false for IS, IS NOT, unknown operators and
     * nested queries. buildCondition inlines parameters and remaps columns only when it is set.
     */
    private boolean valueRequired;

    /**
     * Combined with the inherited flag in isForceMatch; a forced match stops prepare from fixing
     * the result at TRUE.
     */
    private boolean forceMatch;

    /**
     * Backslash; toRegex strips it again before [, ] and ^ so those keep their regex meaning.
     */
    private static char ESCAPE_CHAR = '\\';

    /**
     * Regex metacharacters that escapeRegex prefixes with a backslash so a LIKE pattern matches
     * them literally.
     */
    private static Pattern SPECIAL_CHARS = Pattern
            .compile("[\\{\\}\\(\\)\\[\\]\\.\\+\\*\\?\\^\\$\\|]");

    public ComparisonCondition(SqlComparison source, ConditionNode parent,
                               QuerySource subquery, boolean forceMatch) {
        super(source.getScope(), parent, source);
        operator = source.getOperator();

        this.subquery = subquery;
        this.forceMatch = forceMatch;

        // The nested query test comes first, so a NestedQueryComparison source gets
        // NullInEvaluator whatever its operator, and valueRequired stays false.
        if (isNestedQuery()) {
            evaluator = new NullInEvaluator();
        } else {
            // EQUAL and CONTAINS share the same equality evaluator.
            if (operator.equals(ComparisonOperator.EQUAL) || operator.equals(ComparisonOperator.CONTAINS)) {
                valueRequired = true;
                evaluator = new EqualEvaluator();
            } else if (operator.equals(ComparisonOperator.BIGGER)) {
                valueRequired = true;
                evaluator = new GreaterThanEvaluator();
            } else if (operator.equals(ComparisonOperator.BIGGER_EQUAL)) {
                valueRequired = true;
                evaluator = new GreaterOrEqualEvaluator();
            } else if (operator.equals(ComparisonOperator.SMALLER)) {
                valueRequired = true;
                evaluator = new LessThanEvaluator();
            } else if (operator.equals(ComparisonOperator.SMALLER_EQUAL)) {
                valueRequired = true;
                evaluator = new LessOrEqualEvaluator();
            } else if (operator.equals(ComparisonOperator.NOT_EQUAL)) {
                valueRequired = true;
                evaluator = new NotEqualEvaluator();
            } else if (operator.equals(ComparisonOperator.IS)) {
                // IS and IS NOT leave valueRequired false and use evaluators that let NULL
                // operands reach compare.
                evaluator = new IsEvaluator();
            } else if (operator.equals(ComparisonOperator.IS_NOT)) {
                evaluator = new IsNotEvaluator();
            } else if (operator.equals(ComparisonOperator.LIKE)) {
                valueRequired = true;
                evaluator = new LikeEvaluator();
            } else if (operator.equals(ComparisonOperator.IN)) {
                valueRequired = true;
                evaluator = new InEvaluator();
            } else if (operator.equals(ComparisonOperator.NOT_IN)) {
                valueRequired = true;
                evaluator = new NotInEvaluator();
            } else {
                // Any other operator gets an evaluator that answers UNKNOWN for every pair of
                // values.
                evaluator = new DefaultEvaluator();
            }
        }

    }

    public boolean isValueRequired() {
        return valueRequired;
    }

    @Override
    public boolean isComparison() {
        return true;
    }

    @Override
    public boolean isForceMatch() {
        return super.isForceMatch() || forceMatch;
    }

    @Override
    public QuerySource getQuerySource() {
        return subquery;
    }

    @Override
    public boolean hasSubquery() {
        return (subquery != null) || super.hasSubquery();
    }

    public ComparisonOperator getOperator() {
        return operator;
    }

    /**
     * Decided by the type of the source node, not by whether subquery is set.
     */
    public boolean isNestedQuery() {
        return getSourceNode() instanceof NestedQueryComparison;
    }

    public boolean isIn() {
        return operator == ComparisonOperator.IN;
    }

    public boolean isNullCheck() {
        return operator == ComparisonOperator.IS || operator == ComparisonOperator.IS_NOT;
    }

    /**
     * The parent prepares first, then the evaluator gets the client context and both operands;
     * LikeEvaluator compiles its pattern at this point and throws when it has none.
     */
    @Override
    public void prepare(ExecutionContext clientContext) throws Exception {
        super.prepare(clientContext);

        evaluator.prepare(clientContext.getClientContext(), getLeftOperand(), getRightOperand());

        // When an operand needs local evaluation and neither a subquery nor a forced match
        // applies, the result is fixed at TRUE rather than left to the comparison.
        if ((getLeftOperand().requiresLocalEvaluation() || getRightOperand().requiresLocalEvaluation())
                && !hasSubquery() && !isForceMatch()) {
            setResult(BooleanResult.TRUE);
        }
    }

    @Override
    public String getSourceName() {
        // Null when there is no subquery or when its table is null; otherwise the subquery table's
        // name.
        return subquery == null ? null : subquery.getTable() == null ? null
                : subquery.getTable().getName();
    }

    /**
     * Returns the PushdownResult for this comparison against forDerivedTable. Nested queries and
     * IN lists may become clause lists from buildInClauses. Otherwise the source comparison is
     * rendered, with parameters inlined and columns remapped when value is false and valueRequired
     * is set. calculatedValue starts as null when value is true and as TRUE when it is false.
     */
    PushdownResult buildCondition(EvaluationContext evaluationContext,
                                  boolean value, DerivedTable forDerivedTable,
                                  ColumnOperandMap mappedColumns, OperandSet replaceableOperands,
                                  final ClientContext clientContext) throws Exception {

        // An IS or IS NOT check keeps value true only if the client context lists forDerivedTable
        // among its nullable tables.
        if (value && isNullCheck() &&
            !clientContext.getNullableTables().contains(forDerivedTable)) {
            value = false;
        }

        Boolean calculatedValue = value ? null : Boolean.valueOf(true);
        if (isNestedQuery()) {
            Operand leftOperand = getLeftOperand();
            Operand rightOperand = getRightOperand();

            if (rightOperand instanceof SubqueryOperand && leftOperand instanceof ColumnOperand) {
                // Applies only when the left column belongs to the derived table, matched by name
                // with NameUtil.namesEqual.
                if (NameUtil.namesEqual(((ColumnOperand) leftOperand).getTable().getName(),
                                        forDerivedTable.getName())) {
                    // With value true and a complete evaluation context, the result is fixed at
                    // TRUE and the method falls through to the plain rendering at the end.
                    if (value && evaluationContext.isComplete()) {
                        setResult(BooleanResult.TRUE);
                    } else if (!isClauseExcluded(evaluationContext
                                        .getClauseState(QueryClause.Where))) {
                        boolean inValue = true;
                        Boolean inResult = null;
                        SqlComparison parentQueryNode = (SqlComparison) getSourceNode();
                        Expression foreignColumnNode = parentQueryNode.getLeft();
                        Expression[] foreignColumns = new Expression[] { foreignColumnNode };

                        // When pushdown mode is enabled, the subquery rows become clauses.
                        // buildInClauses returns null when there are no rows, and the code then
                        // falls back to the single IN text below.
                        Object values = evaluationContext.getPushdownMode(getSourceNode());
                        if (values instanceof PushdownMode &&
                            ((PushdownMode) values).isEnabled()) {
                            PushdownResult clauses = buildInClauses(
                                    (PushdownMode) values, foreignColumns,
                                    ((SubqueryOperand) rightOperand).getRows(),
                                    inValue, inResult);
                            if (clauses != null) {
                                return clauses;
                            }
                        }
                        String modifier = ((SubqueryOperand) rightOperand).getInExpression();
                        // Without an IN expression from the subquery, the column is compared with
                        // IN (NULL) and the calculated result is false.
                        if (modifier == null) {
                            inResult = false;
                            modifier = "IN (NULL)";
                        }

                        StringBuilder sb = new StringBuilder();
                        sb.append(ExpressionRenderer.current().render(foreignColumnNode));
                        sb.append(" ").append(modifier);

                        // If the column renders as c, the fallback text is c IN (NULL), returned
                        // with value true.
                        return new PushdownResult(inValue, sb.toString(), inResult, null);
                    }
                }
            } else if (rightOperand instanceof RowSubqueryOperand &&
                       leftOperand instanceof ColumnListOperand) {
                // Same completion check as in the single-column case.
                if (value && evaluationContext.isComplete()) {
                    setResult(BooleanResult.TRUE);
                } else if (!isClauseExcluded(evaluationContext
                                    .getClauseState(QueryClause.Where))) {
                    value = true;
                    // Columns of the left list for the derived table; null leaves nothing to
                    // expand.
                    Expression[] cols = ((ColumnListOperand) leftOperand)
                            .getColumns(forDerivedTable);
                    if (cols != null) {
                        List<List<Expression>> vals = ((SubqueryOperand) rightOperand)
                                .getRows();
                        // Row subqueries use a fixed Ultimate PushdownMode rather than the one
                        // from the evaluation context.
                        PushdownResult clc = buildInClauses(new PushdownMode(
                                PushdownMode.Level.Ultimate, -1), cols, vals, value,
                                null);
                        if (clc != null) {
                            return clc;
                        }
                    }
                    // No clauses could be built, so the final rendering carries a calculated value
                    // of false.
                    calculatedValue = false;
                }
            }
        } else if (isIn()) {
            // An IN list is expanded only when pushdown is enabled for this node and the right
            // side is a literal ValueList.
            Object values = evaluationContext.getPushdownMode(getSourceNode());
            if (values instanceof PushdownMode &&
                ((PushdownMode) values).isEnabled()) {
                SqlComparison qn = (SqlComparison) getSourceNode();
                Expression node = qn.getRight();
                if (node instanceof ValueList) {
                    SqlComparison parentQueryNode = (SqlComparison) getSourceNode();
                    Expression foreignColumnNode = parentQueryNode.getLeft();
                    Expression[] foreignColumns = new Expression[] { foreignColumnNode };
                    Expression[] children = ((ValueList) node).getValues();
                    List<List<Expression>> values2 = new ArrayList<List<Expression>>();
                    // Each list value becomes a one-column row so buildInClauses can treat it like
                    // subquery rows; for example, c IN (1, 2, 3) gives the rows [1], [2] and [3].
                    for (Expression child : children) {
                        List<Expression> list = new ArrayList<Expression>();
                        list.add(child);
                        values2.add(list);
                    }

                    PushdownResult clauses = buildInClauses((PushdownMode) values,
                            foreignColumns, values2, value,
                            calculatedValue);
                    if (clauses != null) {
                        return clauses;
                    }
                }
            }
        }

        SqlComparison uc = (SqlComparison) getSourceNode();
        // Only when value is false and the operator needs a value are parameters inlined and
        // columns remapped; a change in object identity marks the result as rewritten.
        if (!value) {
            if (valueRequired) {
                uc = rewriteOperands(uc, replaceableOperands);
                uc = substituteOperands(uc, mappedColumns);
                // A rewrite that returns a new object, or null for a NULL parameter, sets value to
                // true; null gives a calculated value of false, and a new object gives null.
                if (uc != getSourceNode()) {
                    value = true;
                    calculatedValue = uc == null ? Boolean.valueOf(false) : null;
                }
            }
        }
        return new PushdownResult(value, ExpressionRenderer.current().render(uc),
                calculatedValue, buildPropagation(mappedColumns, clientContext));
    }

    /**
     * Inlines as literals the parameter operands listed in replaceableOperands, each evaluated
     * with a null ValueContext. It returns the same object when nothing is inlined, because
     * buildCondition detects a rewrite by identity. It returns null when a parameter is NULL.
     */
    private SqlComparison rewriteOperands(SqlComparison uc,
                                          OperandSet replaceableOperands) throws Exception {
        // ultimate stays true while neither side is replaced, so the original comparison object is
        // kept.
        boolean ultimate = true;

        Expression leftOperandUc = uc.getLeft();
        Expression rightOperandUc = uc.getRight();

        ComparisonOperator operator = uc.getOperator();

        Operand leftOperand = getLeftOperand();
        if (replaceableOperands.contains(leftOperand) &&
            (leftOperand instanceof ParameterOperand)) {
            SqlValue leftValue = leftOperand.evaluate((ValueContext) null);
            if (leftValue.isNull()) {
                // a NULL operand lets the predicate be evaluated immediately
                return null;
            }

            leftOperandUc = new Literal(
                    new LiteralValue(leftValue.getDataType(), leftValue.getValue(),
                                     null));
            ultimate = false;
        }

        Operand rightOperand = getRightOperand();
        if (replaceableOperands.contains(rightOperand) &&
            (rightOperand instanceof ParameterOperand)) {
            SqlValue rightValue = rightOperand.evaluate((ValueContext) null);
            if (rightValue.isNull()) {
                // a NULL operand lets the predicate be evaluated immediately
                return null;
            }

            rightOperandUc = new Literal(
                    new LiteralValue(rightValue.getDataType(), rightValue.getValue(),
                                     null));
            ultimate = false;
        }
        uc = ultimate ? uc : new SqlComparison(leftOperandUc, operator,
                                               rightOperandUc);
        return uc;
    }

    /**
     * Replaces both sides with their mapped columns. The input comes back unchanged when the map
     * is null or empty or when either side can't be resolved, so a half-mapped comparison is never
     * built.
     */
    private SqlComparison substituteOperands(SqlComparison uc,
                                             ColumnOperandMap mappedColumns) {
        if (uc == null) {
            return null;
        }

        if (mappedColumns == null || mappedColumns.size() == 0) {
            return uc;
        }

        Expression leftOperandUc;
        Expression rightOperandUc;
        leftOperandUc = resolveOperand(getLeftOperand(), uc.getLeft(),
                                       mappedColumns);
        if (leftOperandUc == null) {
            return uc;
        }
        rightOperandUc = resolveOperand(getRightOperand(), uc.getRight(),
                                        mappedColumns);
        if (rightOperandUc == null) {
            return uc;
        }
        uc = new SqlComparison(leftOperandUc, uc.getOperator(),
                               rightOperandUc);

        return uc;
    }

    /**
     * Gives the expression to use for one side. A ColumnOperand with a value keeps its current
     * expression, and an unvalued one is replaced by its mapped column's table and name. An
     * unmapped column gives null.
     */
    private Expression resolveOperand(Operand operand,
                                         Expression expression, ColumnOperandMap mappedColumns) {
        if (operand instanceof ColumnOperand) {
            if (operand.hasValue()) {
                return expression;
            } else {
                ColumnOperand dc = (ColumnOperand) operand;
                if (!mappedColumns.containsKey(dc)) {
                    return null;
                }
                dc = mappedColumns.get(dc);
                return new ColumnExpression(dc.getTable(), dc.getColumnName());
            }
        }

        // Non-column operands give null, which makes substituteOperands keep the whole comparison
        // as it was.
        return null;
    }

    /**
     * Appends one clause of the form (key columns) IN ((row), (row), ...), with every row turned
     * into a ValueList. The rows are copied into arrays here, so the caller may clear and reuse
     * vals afterwards.
     */
    private void addInClause(List<PushdownClause> clauses,
                             List<List<Expression>> vals, Expression[] fkColl,
                             boolean value, Boolean calculatedValue)
            throws Exception {
        ValueList[] records = new ValueList[vals.size()];
        for (int i = 0; i < vals.size(); i++) {
            List<Expression> list = vals.get(i);
            Expression[] elements = list
                    .toArray(new Expression[list.size()]);

            ValueList row = new ValueList(elements);
            records[i] = row;
        }

        ValueList rows = new ValueList(records);
        ValueList fks = new ValueList(fkColl);
        SqlComparison comparison = new SqlComparison(fks, ComparisonOperator.IN, rows);
        clauses.add(new PushdownClause(value, ExpressionRenderer.current().render(comparison),
                                       calculatedValue, true, null));
    }

    /**
     * Turns rows into clauses, or returns null for a null or empty row list so that callers fall
     * back to other rendering. Batched mode groups rows into IN clauses. Otherwise each row
     * becomes its own clause of ANDed equalities, with values matched to fkColl by position, so
     * fkColl needs at least as many entries as each row.
     */
    private PushdownResult buildInClauses(PushdownMode permissions,
                                          Expression[] fkColl, List<List<Expression>> vals, boolean value,
                                          Boolean calculatedValue) throws Exception {
        if (vals == null || vals.size() == 0) {
            return null;
        }

        List<PushdownClause> clauses = new ArrayList<PushdownClause>();

        // Example: five rows with a batch size of 2 give three IN clauses holding 2, 2 and 1 rows.
        // A batch size below 1 never equals the list size, so all rows land in one final clause.
        if (permissions.isBatched()) {
            int batch = permissions.getBatchSize();
            List<List<Expression>> batchRows = new ArrayList<List<Expression>>();

            Iterator<List<Expression>> it = vals.iterator();
            while (it.hasNext()) {

                List<Expression> row = it.next();
                batchRows.add(row);
                if (batchRows.size() == batch) {
                    addInClause(clauses, batchRows, fkColl, value,
                                calculatedValue);
                    // Safe to clear because addInClause has already copied these rows.
                    batchRows.clear();
                }
            }
            if (batchRows.size() > 0) {
                addInClause(clauses, batchRows, fkColl, value,
                            calculatedValue);
            }
        } else {
            Iterator<List<Expression>> it = vals.iterator();
            while (it.hasNext()) {
                List<Expression> row = it.next();
                // Example: the row (1, 'x') with key columns a and b gives a = 1 AND b = 'x'.
                Expression val = row.get(0);
                Expression fk = fkColl[0];

                Expression condition = new SqlComparison(
                        fk, ComparisonOperator.EQUAL, val);
                for (int i = 1; i < row.size(); i++) {
                    val = row.get(i);
                    fk = fkColl[i];

                    SqlComparison comparison = new SqlComparison(fk,
                            ComparisonOperator.EQUAL, val);
                    condition = new CompoundCriterion(condition, LogicalOperator.And, comparison);
                }

                clauses.add(new PushdownClause(value, ExpressionRenderer.current().render(condition),
                                               calculatedValue, true, null));
            }
        }

        return new PushdownResult(clauses);
    }

    /**
     * Builds a filter that passes the valued side of a column-to-column comparison on to the other
     * side. Returns null when value propagation is off or no such pair exists.
     */
    private ValuePropagationFilter buildPropagation(ColumnOperandMap mappedColumns,
                                                    final ClientContext clientContext)
            throws Exception {

        if (!clientContext.getOptions().isValuePropagationEnabled()) {
            return null;
        }

        ColumnOperand remoteOperand = null;
        ColumnOperand localOperand = null;
        if (getLeftOperand() instanceof ColumnOperand &&
            getRightOperand() instanceof ColumnOperand) {
            ColumnOperand left = (ColumnOperand) getLeftOperand();
            ColumnOperand right = (ColumnOperand) getRightOperand();
            // The right side is tried first, so when both columns have values the right one
            // becomes the remote side; a SubQueryOperator never counts as the valued side.
            if (right.hasValue() &&
                !(right instanceof SubQueryOperator)) {
                localOperand = left;
                remoteOperand = right;
            } else if (left.hasValue() &&
                       !(left instanceof SubQueryOperator)) {
                localOperand = right;
                remoteOperand = left;
            }
        }

        if (remoteOperand == null) {
            return null;
        }

        PropagatedFilter filter = new PropagatedFilter(new OperandReference(remoteOperand),
                operator, FilterScope.ValuePropagation);
        FilterList filters = new FilterList();
        filters.add(filter);

        // The local side is swapped for its mapped column when one exists.
        if (mappedColumns != null && mappedColumns.containsKey(localOperand)) {
            localOperand = mappedColumns.get(localOperand);
        }

        ValuePropagationFilter fgc = new ValuePropagationFilter(
                new OperandReference(localOperand), filters);

        return fgc;
    }

    @Override
    protected SqlValue evaluate(SqlValue left,
                                SqlValue right) {
        return evaluator.evaluate(left, right);
    }

    /**
     * Re-evaluation uses the same evaluator as the first pass.
     */
    @Override
    protected SqlValue evaluateAgain(SqlValue left,
                                     SqlValue right) {
        return evaluate(left, right);
    }

    /**
     * Matches LIKE patterns by turning them once, in setup, into an anchored Java regex.
     */
    private class LikeEvaluator extends Evaluator {

        private Pattern compiledPattern;

        private String escapeRegex(String pattern) {
            Matcher m = SPECIAL_CHARS.matcher(pattern);
            return m.replaceAll("\\\\$0");
        }

        /**
         * Replaces every search token with replace, except a token preceded by a backslash, which
         * loses its backslash and stays literal. Example: for 10\%% with % and .*, it finds \% at
         * 2, replaces within 10, recurses on % to get .*, and returns 10%.*.
         */
        private String replaceUnescaped(String pattern, String search,
                                        String replace) {

            int pos = pattern.indexOf('\\' + search);
            if (pos >= 0) {
                String before = pattern.substring(0, pos).replace(search, replace);
                String after = pattern.substring(pos + 2);
                after = replaceUnescaped(after, search, replace);
                return before + search + after;
            }

            return pattern.replace(search, replace);
        }

        /**
         * Order matters: metacharacters are escaped first, so the .* and . inserted for % and _
         * keep their regex meaning. Example: [a-c]% becomes \[a-c\]%, then \[a-c\].*, and finally
         * ^[a-c].*$ once the bracket escapes are removed.
         */
        private String toRegex(String pattern) {

            pattern = escapeRegex(pattern);

            pattern = replaceUnescaped(pattern, "%", ".*");
            pattern = replaceUnescaped(pattern, "_", ".");
            pattern = pattern.replace(ESCAPE_CHAR + "[", "[");
            pattern = pattern.replace(ESCAPE_CHAR + "]", "]");
            pattern = pattern.replace(ESCAPE_CHAR + "^", "^");

            pattern = '^' + pattern + '$';

            return pattern;
        }

        @Override
        public void setup(ClientContext clientContext, Operand leftOperand,
                Operand rightOperand) throws Exception {
            // The pattern has to be a non-null constant known when the node is prepared.
            if (!rightOperand.hasValue() || rightOperand.isNullValue()) {
                throw new Exception("Absent LIKE pattern");
            }

            // The flag value 34 is Pattern.CASE_INSENSITIVE (2) plus Pattern.DOTALL (32), so case
            // is ignored and % also spans line breaks.
            compiledPattern = Pattern
                    .compile(
                            toRegex(rightOperand.getConstantValue()
                                    .toString()),
                            34);
        }

        /**
         * Only the left side is checked, since setup already rejects a NULL pattern.
         */
        @Override
        protected boolean hasNullOperand(SqlValue left,
                SqlValue right) {
            return left.isNull();
        }

        @Override
        protected BooleanResult compare(SqlValue left,
                SqlValue right) {
            // The whole string form of the left value must match, as the regex is anchored at both
            // ends.
            Matcher m = compiledPattern.matcher(left.getValue()
                    .toString());
            return m.matches() ? BooleanResult.TRUE
                    : BooleanResult.FALSE;
        }
    }

    /**
     * Gives FALSE for a NULL left value and TRUE otherwise; NULLs reach compare instead of being
     * turned into UNKNOWN.
     */
    private class IsNullEvaluator extends Evaluator {

        @Override
        protected boolean hasNullOperand(SqlValue left,
                SqlValue right) {
            return false;
        }

        @Override
        protected BooleanResult compare(SqlValue left,
                SqlValue right) {
            return left.isNull() ? BooleanResult.FALSE
                    : BooleanResult.TRUE;
        }
    }

    /**
     * NULL operands skip the base UNKNOWN rule: compare sees them.
     */
    private class InEvaluator extends Evaluator {

        @Override
        protected boolean hasNullOperand(SqlValue left,
                SqlValue right) {
            return false;
        }

        /**
         * A right side that isn't a list never contains anything. A list on the left is compared
         * with the whole right list as one sequence, while a single value is matched element by
         * element with compareWith.
         */
        protected boolean containsValue(SqlValue left,
                SqlValue right) {
            if (!(right instanceof SqlValueList)) {
                return false;
            }

            if (left instanceof SqlValueList) {
                return ((SqlValueList) left)
                        .compareSequence((ValueSequence) (SqlValueList) right) == 0 ? true
                        : false;
            }

            Iterator<SqlValue> it = ((SqlValueList) right)
                    .iterator();
            while (it.hasNext()) {
                SqlValue val = it.next();
                if (val.compareWith(left) == 0) {
                    return true;
                }
            }

            return false;
        }

        @Override
        protected BooleanResult compare(SqlValue left,
                SqlValue right) {
            // TRUE when a value matches; else UNKNOWN when the left side or one of the values is
            // NULL, as the server has it.
            if (!left.isNull() && containsValue(left, right)) {
                return BooleanResult.TRUE;
            }
            // The second probe looks for a NULL among the right values by searching with a null
            // SqlValue.
            return left.isNull() || containsValue(new SqlValue(null), right) ? BooleanResult.UNKNOWN
                                                                             : BooleanResult.FALSE;
        }
    }

    /**
     * The right side is the subquery result, a SubqueryValues. A NULL right side gives UNKNOWN
     * before compare runs.
     */
    private class NullInEvaluator extends InEvaluator {
        @Override
        protected boolean hasNullOperand(SqlValue left,
                SqlValue right) {
            return right.isNull();
        }

        /**
         * Membership comes from SubqueryValues.includes, also for the NULL probe in compare; the
         * cast expects the right value to be a SubqueryValues.
         */
        @Override
        protected boolean containsValue(SqlValue left,
                SqlValue right) {
            return ((SubqueryValues) right).includes(left);
        }
    }

    /**
     * Keeps InEvaluator's NULL handling, so NULL operands reach compare here too.
     */
    private class NotInEvaluator extends InEvaluator {

        @Override
        protected BooleanResult compare(SqlValue left,
                SqlValue right) {
            // The opposite of IN, and UNKNOWN where IN is.
            BooleanResult in = super.compare(left, right);
            return in == BooleanResult.UNKNOWN ? in : in == BooleanResult.TRUE ? BooleanResult.FALSE
                                                                               : BooleanResult.TRUE;
        }
    }

    /**
     * IS reuses equality but lets NULL operands reach compareWith instead of giving UNKNOWN.
     */
    private class IsEvaluator extends EqualEvaluator {
        @Override
        protected boolean hasNullOperand(SqlValue left,
                SqlValue right) {
            return false;
        }
    }

    /**
     * IS NOT reuses inequality with the same NULL handling as IS.
     */
    private class IsNotEvaluator extends NotEqualEvaluator {
        @Override
        protected boolean hasNullOperand(SqlValue left,
                SqlValue right) {
            return false;
        }
    }

    private class NotEqualEvaluator extends Evaluator {

        @Override
        protected BooleanResult compare(SqlValue left,
                SqlValue right) {
            return left
                    .compareWith(right) == 0 ? BooleanResult.FALSE
                    : BooleanResult.TRUE;
        }
    }

    private class EqualEvaluator extends Evaluator {

        @Override
        protected BooleanResult compare(SqlValue left,
                SqlValue right) {
            return left
                    .compareWith(right) == 0 ? BooleanResult.TRUE
                    : BooleanResult.FALSE;
        }
    }

    /**
     * The ordering evaluators read only the sign of compareWith; equal values give TRUE only for
     * the or-equal variants.
     */
    private class GreaterThanEvaluator extends Evaluator {

        @Override
        protected BooleanResult compare(SqlValue left,
                SqlValue right) {
            return left
                    .compareWith(right) > 0 ? BooleanResult.TRUE
                    : BooleanResult.FALSE;
        }
    }

    private class GreaterOrEqualEvaluator extends Evaluator {

        @Override
        protected BooleanResult compare(SqlValue left,
                SqlValue right) {
            return left
                    .compareWith(right) >= 0 ? BooleanResult.TRUE
                    : BooleanResult.FALSE;
        }
    }

    private class LessThanEvaluator extends Evaluator {

        @Override
        protected BooleanResult compare(SqlValue left,
                SqlValue right) {
            return left
                    .compareWith(right) < 0 ? BooleanResult.TRUE
                    : BooleanResult.FALSE;
        }
    }

    private class LessOrEqualEvaluator extends Evaluator {

        @Override
        protected BooleanResult compare(SqlValue left,
                SqlValue right) {
            return left
                    .compareWith(right) <= 0 ? BooleanResult.TRUE
                    : BooleanResult.FALSE;
        }
    }

    /**
     * NULL and non-NULL inputs alike end as UNKNOWN here.
     */
    private class DefaultEvaluator extends Evaluator {

        @Override
        protected BooleanResult compare(SqlValue left,
                SqlValue right) {
            return BooleanResult.UNKNOWN;
        }
    }

    /**
     * Template for every strategy: evaluate runs the NULL check and then compare, and prepare
     * forwards to the setup hook, which only LikeEvaluator overrides.
     */
    private abstract class Evaluator {

        /**
         * Default rule: a NULL on either side makes the result UNKNOWN before compare runs;
         * subclasses that return false handle NULLs in compare.
         */
        protected boolean hasNullOperand(SqlValue left,
                SqlValue right) {
            return left.isNull() ||
                   right.isNull();
        }

        public LogicalValue evaluate(SqlValue left,
                SqlValue right) {
            if (hasNullOperand(left, right)) {
                return BooleanResult.UNKNOWN;
            }

            return compare(left, right);
        }

        protected abstract BooleanResult compare(SqlValue left,
                SqlValue right);

        public void prepare(ClientContext clientContext, Operand leftOperand,
                Operand rightOperand) throws Exception {
            setup(clientContext, leftOperand, rightOperand);
        }

        public void setup(ClientContext clientContext, Operand leftOperand,
                Operand rightOperand) throws Exception {
        }
    }

}
