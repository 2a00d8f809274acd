/*
 * Runs a sub-query node on the server and turns its result into SubqueryValues. A caller passes
 * the outer row through evaluate(context, row), which stores it in outerRow before the inherited
 * evaluation so that collectRows can bind each named column from it as a parameter. validateResult
 * accepts a result of one column, or any number of columns when anyColumns is set. convertResult
 * then reads all rows of the result. createOperator rebuilds the operator from the wrapped node.
 */
package CaltaRia;

/**
 * A sub-query of a query the driver answers, run on the server: a scalar sub-query or the list of
 * an IN, ANY or ALL gives one column, EXISTS any number. A correlated sub-query runs again for
 * each outer row, with the row's values of the columns it names; another runs once.
 */
class ServerSubQuery extends SubQueryOperator
{
    private final boolean anyColumns;
    private RowSource outerRow;

    ServerSubQuery(SubQueryNode query, boolean anyColumns, Executor executor, SessionContext context)
    {
        // Both flags come from whether query.getColumns() has any entry; those are the columns
        // that collectRows binds from the outer row.
        super(new CloneableValueWrapper(query), query.getName(), new PlanInfo(query.getColumns().iterator().hasNext()), false,
            !query.getColumns().iterator().hasNext(), executor, context);
        this.anyColumns = anyColumns;
    }

    /** The rows of the sub-query for the outer row */
    public SubqueryValues evaluate(EvalContext context, RowSource row) throws Exception
    {
        // The row is stored before the inherited evaluation because collectRows reads it, and the
        // cast matches the type that convertResult returns.
        outerRow = row;
        return (SubqueryValues) evaluate(context);
    }

    /** Binds each correlated column to its value in the outer row */
    @Override
    protected RowFilter collectRows(QueryNode query, ParameterList parameters)
    {
        ColumnMetadata[] fields;
        try
        {
            fields = outerRow.getFields();
            for (ColumnDef column : query.getColumns())
            {
                for (int i = 0; i < fields.length; i++)
                {
                    // Fields are matched by reference, not by name, so a column binds only when
                    // the outer row carries that same ColumnDef object. Each matching field adds
                    // one parameter.
                    if (fields[i] == column)
                        parameters.add(new Parameter(column.getName(), outerRow.getValue(i)));
                }
            }
        }
        catch (Exception e)
        {
            // Checked exceptions from the outer row are wrapped because this override cannot throw
            // them.
            throw new IllegalStateException(e);
        }
        return null;
    }

    @Override
    protected PlanOperator createOperator(CloneableValueWrapper query, String name, PlanInfo info, boolean correlated, Executor executor,
        SessionContext context)
    {
        // The name, info and correlated arguments are not passed on; the new operator works them
        // out again from the node.
        return new ServerSubQuery((SubQueryNode) query.getValue(), anyColumns, executor, context);
    }

    @Override
    protected boolean validateResult(Result result) throws Exception
    {
        // With anyColumns false, a result with two columns fails this check.
        return anyColumns || result.getColumnCount() == 1;
    }

    @Override
    protected Operator convertResult(Result result) throws Exception
    {
        return new SubqueryValues(result.readRows(), result.getColumnCount());
    }
}
