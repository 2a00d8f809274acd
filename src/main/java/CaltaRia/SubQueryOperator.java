/*
 * Base for operators that evaluate a sub-query by planning and executing it through an executor,
 * then caching the converted result. Subclasses supply the operator builder, the result check and
 * the conversion, and may override how parameters and plan metadata are produced. evaluate drops
 * the cache unless the operator is reusable, so non-reusable sub-queries run again on each
 * evaluation. The operator is a leaf: it has no children and is always reported as materialized.
 */
package CaltaRia;

import java.util.List;

public abstract class SubQueryOperator extends BaseOperator {

    private CloneableValueWrapper query;
    private Executor executor;
    private SessionContext context;
    /**
     * Converted result of the last run; null until the first run and after evaluate drops it.
     */
    private Operator cachedResult;
    private String name;
    /**
     * When true, evaluate keeps cachedResult and later evaluations return it without executing
     * again.
     */
    private boolean reusable;
    private boolean correlated;

    SubQueryOperator(CloneableValueWrapper query, String name, PlanInfo info, boolean correlated, boolean reusable,
            Executor executor, SessionContext context) {
        super(query, info, name, name);

        this.query = query;
        this.executor = executor;
        this.context = context;
        this.name = name;
        this.reusable = reusable;
        this.correlated = correlated;
    }

    protected abstract PlanOperator createOperator(CloneableValueWrapper query, String name, PlanInfo info,
            boolean correlated, Executor executor, SessionContext context);

    protected abstract boolean validateResult(Result result) throws Exception;

    protected abstract Operator convertResult(Result result) throws Exception;

    /**
     * Basic column metadata named after this operator.
     */
    protected ColumnMetadata createEmptyPlan(int version, int fetchSize) {
        return new ColumnInfo(version, "", "", schemaName(), schemaName(), name, name, fetchSize, 0, 2000, 0, 0, false,
                false, false, true, true, false, false, null, null, null);

    }

    protected ColumnMetadata createSubQueryPlan(int version, int fetchSize) throws Exception {
        // fetchSize is not passed on; the empty plan is built with 12.
        return createEmptyPlan(version, 12);
    }

    /**
     * Adds one parameter per column of the query, taking name, type and type name; the null return
     * means no row filter is passed to execute.
     */
    protected RowFilter collectRows(QueryNode query, ParameterList parameters) {

        for (ColumnDef column : query.getColumns())
            parameters.add(new Parameter(column.getName(), column.getType(), column.getTypeName()));

        return null;
    }

    /**
     * Order: collect parameters, plan, execute, validate, convert, cache. A failed check throws
     * with the query rendered as text.
     */
    protected Operator executeSubQuery() throws Exception {

        if (cachedResult != null)
            return cachedResult;

        ParameterList parameters = new ParameterList();
        RowFilter rowFilter = fetchRows(parameters);

        Result result = null;
        try {
            QueryNode queryNode = query.getValue();

            if (Log.debugEnabled)
                Log.debug("*** Executing correlated or scalar sub-query *** ->\n\t" + queryNode);

            ExecPlan plan = executor.plan(context.getSession(), new SqlTemplate(queryNode));
            result = executor.execute(plan, parameters, 0, false, rowFilter, null);
            if (!validate(result)) {

                String query = ExpressionRenderer.current().render(queryNode);
                throw new Exception("Sub-query is wrong or not supported: " + query);
            }

            cachedResult = convert(result);
            return cachedResult;
        } finally {
            if (result != null)
                result.close();
        }

    }

    @Override
    public boolean isCorrelated() {
        // True if either the plan info or the constructor flag marks it correlated.
        return (getPlanInfo() != null && getPlanInfo().isCorrelated()) || correlated;
    }

    @Override
    public void replaceChild(Node oldNode, Node newNode) {
    }

    @Override
    public List<Node> getChildren() {
        return null;
    }

    @Override
    public int getColumnCount() {
        // -99 until a result has been cached.
        return cachedResult != null ? cachedResult.getColumnCount() : -99;
    }

    @Override
    public boolean isMaterialized() {
        return true;
    }

    /**
     * 0 only for another SubQueryOperator with the same id; every other case, including an
     * exception from getId, gives -1.
     */
    @Override
    public int compareTo(Operator op) {
        try {
            return (op instanceof SubQueryOperator && this.getId() == ((SubQueryOperator) op).getId()) ? 0 : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public void prepare(PrepareContext context) throws Exception {
    }

    @Override
    public Operator evaluate(EvalContext context) throws Exception {
        // it will be always evaluated unless can reuse the previous result
        if (!reusable)
            cachedResult = null;

        return executeSubQuery();
    }

    @Override
    public Operator evaluateAgain(EvalContext context) throws Exception {
        return evaluate(context);
    }

    @Override
    protected PlanOperator buildOperator() throws Exception {
        return createOperator(query, name, getPlanInfo(), correlated, executor, context);
    }

    /**
     * Any exception from createSubQueryPlan is swallowed, and a null or failed plan falls back to
     * the empty plan with fetch size 12.
     */
    @Override
    public ColumnMetadata createPlan(int version, int fetchSize) {
        ColumnMetadata planInfo = null;
        try {
            planInfo = createSubQueryPlan(version, fetchSize);
        } catch (Exception e) {
            // ignored
        }

        if (planInfo == null)
            planInfo = createEmptyPlan(version, 12);

        return planInfo;
    }

    /**
     * This and the two helpers below call the subclass hooks and rethrow any exception unchanged.
     */
    private RowFilter fetchRows(ParameterList parameters) throws Exception {
        try {
            return collectRows(query.getValue(), parameters);
        } catch (Exception e) {
            throw e;
        }
    }

    private boolean validate(Result result) throws Exception {
        try {
            return validateResult(result);
        } catch (Exception e) {
            throw e;
        }
    }

    private Operator convert(Result result) throws Exception {
        try {
            return convertResult(result);
        } catch (Exception e) {
            throw e;
        }
    }
}
