/*
 * Filters and projects the rows of another RowSource. setProjection and setExpressionFactory must
 * be called before prepare, which builds the output columns and the list of expressions. next then
 * pulls input rows, tests the WHERE through the factory, applies the row offset and optional
 * DISTINCT, and evaluates the expressions into values, which getValue reads.
 */
package CaltaRia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The rows of a query over a RowSource: the select list of the options' query evaluated on each
 * row its WHERE is TRUE for.
 */
class ProjectionSource implements RowSource, ApplySource
{
    private final SessionContext session;
    private final QueryOptions options;
    private final RowSource from;
    private Projection projection;
    private ExpressionFactory factory;
    private boolean distinct;
    private final List<Expression> items = new ArrayList<Expression>();
    /**
     * The rows already returned when distinct is set, compared by value as lists.
     */
    private final Set<List<Object>> seen = new HashSet<List<Object>>();
    private ColumnMetadata[] fields;
    private Object[] values;
    /**
     * Counts rows toward options.rowOffset; without distinct every row that passes the WHERE
     * counts, and with distinct only new distinct rows count.
     */
    private int rowsRead;

    public ProjectionSource(SessionContext session, QueryOptions options, RowSource from)
    {
        this.session = session;
        this.options = options;
        this.from = from;
    }

    public void setProjection(Projection projection)
    {
        this.projection = projection;
    }

    public void setExpressionFactory(ExpressionFactory factory)
    {
        this.factory = factory;
    }

    public void setDistinct(boolean distinct)
    {
        this.distinct = distinct;
    }

    /** Works out the columns of the rows: each item of the select list, a * for every column read */
    public void prepare() throws Exception
    {
        SelectQuery query = options.query;
        ColumnMetadata[] input = projection.getFields();
        // Expressions see the FROM table under its alias when there is one, and otherwise under
        // its name.
        factory.setTableName(query.getFrom().getAlias() != null ? query.getFrom().getAlias() : query.getFrom().getName());
        List<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
        for (ColumnExpression item : query.getColumns())
        {
            if (item instanceof WildcardType)
            {
                // A * expands to one column expression per input column and reuses the input
                // metadata. For SELECT *, a AS x over columns c1 and c2, the fields are c1, c2 and
                // x, with x at position 3.
                for (ColumnMetadata column : input)
                {
                    items.add(new ColumnExpression(column.getColumnName()));
                    columns.add(column);
                }
                continue;
            }
            // The label is the alias; failing that, the name when the item has no value; failing
            // that, an empty string.
            String label = item.getAlias() != null ? item.getAlias() : item.getValue() == null ? item.getName() : "";
            columns.add(new ColumnMetadata(columns.size() + 1, null, null, null, label, factory.typeOf(item, input), 0, 0, 1, 1,
                false, false, false, false, false, false, false, null, null, null));
            items.add(item);
        }
        fields = columns.toArray(new ColumnMetadata[columns.size()]);
        factory.planSubQueries(ExpressionCollector.collectSubQueries(this), input);
    }

    /** The rows the projection reads */
    public RowSource getInput()
    {
        return from;
    }

    /** A projection joins nothing */
    public String getJoinType()
    {
        return null;
    }

    /** The WHERE each row is kept on */
    public Expression getCondition()
    {
        return options.query.getWhere();
    }

    /** The select list */
    public Expression getExtra()
    {
        return new ValueList(options.query.getColumns().toArray(new Expression[0]));
    }

    @Override
    public ColumnMetadata[] getFields()
    {
        return fields;
    }

    @Override
    public boolean next() throws Exception
    {
        SelectQuery query = options.query;
        while (from.next())
        {
            // Only Boolean TRUE keeps a row; FALSE and a null result both drop it.
            if (query.getWhere() != null && !Boolean.TRUE.equals(factory.test(query.getWhere(), from)))
                continue;
            // Without distinct, the offset is applied before evaluating, so skipped rows are never
            // evaluated. With rowOffset 2 the tests see 0 and then 1, skipping two rows, and the
            // third row is returned.
            if (!distinct && rowsRead++ < options.rowOffset)
                continue;
            values = new Object[items.size()];
            for (int i = 0; i < values.length; i++)
                values[i] = factory.evaluate(items.get(i), from);
            // With distinct, duplicates are skipped first and, by short-circuit, do not advance
            // rowsRead, so the offset counts distinct rows only.
            if (distinct && (!seen.add(Arrays.asList(values)) || rowsRead++ < options.rowOffset))
                continue;
            return true;
        }
        return false;
    }

    @Override
    public Object getValue(int i)
    {
        // Valid only after next has returned true; it reads from the row that next last evaluated.
        return values[i];
    }
}
