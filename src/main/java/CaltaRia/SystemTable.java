/*
 * Base for tables whose rows the driver builds itself rather than reading them from the server. A
 * subclass fills columns with its own columnCount columns plus room for the extra ones. It then
 * calls initialize to append the extras and publish schema, and implements buildRows. Inside
 * buildRows it can narrow its result with getFilter or getParameterValue, which walk the command's
 * parsed query for conditions on one column and turn literals or named parameters into text.
 */
package CaltaRia;

import java.sql.Types;
import java.util.List;
import java.util.Vector;

/**
 * A table that the driver lists itself, such as sys_foreignkeys: its columns (its own ones, then
 * any extra ones), and the rows a query on it asks for.
 */
abstract class SystemTable
{
    protected final String name;
    /**
     * The number of the table's own columns; extra columns start at this index of columns.
     */
    protected int columnCount;
    protected ExtraColumn[] extraColumns;
    /**
     * Must have room for columnCount own columns plus every extra column before initialize runs.
     */
    protected ColumnMetadata[] columns;
    /** The columns, once initialized */
    protected ColumnMetadata[] schema;

    protected SystemTable(String name)
    {
        this.name = name;
    }

    /** A text column of the table */
    protected ColumnMetadata createColumn(int ordinal, String columnName, int size)
    {
        // Every column made here is a nullable varchar of the given size, tied to this table's
        // name.
        return new ColumnInfo(ordinal, null, null, name, "varchar", columnName, null, Types.VARCHAR, size, 0,
            java.sql.ResultSetMetaData.columnNullable, 1, false, false, false, false, true, false, false, null, null, null);
    }

    /** Puts the extra columns after the table's own ones */
    protected void initialize()
    {
        // Example: with columnCount 3 and two extra columns, the extras land in slots 3 and 4, so
        // columns needs a length of at least 5.
        for (int i = 0; i < extraColumns.length; i++)
            columns[columnCount + i] = extraColumns[i].column;
        // schema is the same array as columns, so later writes to columns show through it.
        schema = columns;
    }

    /**
     * The condition on the column in the command's query: its value for column = 'text' or
     * column = @name (the parameter's value), its pattern for column LIKE 'pattern'. Either stays
     * null when the query has no such condition.
     */
    protected Filter getFilter(Command cmd, final String column, final ParameterList parameters) throws Exception
    {
        final Filter filter = new Filter();
        Object statement = cmd.getQuery().getStatement();
        // A statement that is not a SqlNode has nothing to walk, so both fields stay null.
        if (!(statement instanceof SqlNode))
            return filter;
        ((SqlNode) statement).accept(new Visitor()
        {
            @Override
            public boolean visit(Object node)
            {
                // Operators other than EQUAL and LIKE are ignored; when the column is compared
                // more than once, the comparison visited last overwrites the earlier one.
                if (node instanceof Comparison && Platform.namesEqual(column, ((Comparison) node).getColumnName()))
                {
                    Comparison c = (Comparison) node;
                    String value = valueOf(c.getRight(), parameters);
                    if (c.getOperator() == ComparisonOperator.EQUAL)
                        filter.value = value;
                    else if (c.getOperator() == ComparisonOperator.LIKE)
                        filter.pattern = value;
                }
                // Returning false at a sub-query keeps its conditions from reaching the filter, so
                // only the outer query's conditions count.
                return !(node instanceof SubQuery);
            }
        });
        return filter;
    }

    /** The value the command's query compares the column with, or null */
    protected String getParameterValue(Command cmd, String column, ParameterList parameters) throws Exception
    {
        // A LIKE pattern on the column is ignored here; only an equality value is returned.
        return getFilter(cmd, column, parameters).value;
    }

    /**
     * Turns a literal into its text, or a column expression into the value of the first parameter
     * whose name matches it ignoring case; a parameter holding null, or any other kind of
     * expression, gives null.
     */
    private static String valueOf(Expression expression, ParameterList parameters)
    {
        if (expression instanceof Literal)
            return ((Literal) expression).getString(null);
        if (expression instanceof ColumnExpression && parameters != null)
        {
            for (Parameter parameter : parameters)
            {
                if (parameter.getName().equalsIgnoreCase(((ColumnExpression) expression).getName()))
                    return parameter.getValue() == null ? null : parameter.getValue().toString();
            }
        }
        return null;
    }

    /** Extra columns take no value from a key: they stay null */
    protected void addExtraValues(Vector row, ForeignKeyRow key)
    {
    }

    /**
     * Each subclass builds the rows for the command here, and may use getFilter to keep only those
     * the query's conditions ask for.
     */
    public abstract List<ResultRow> buildRows(ConnectionPool pool, Command cmd, ParameterList parameters) throws Exception;

    /** A condition on a column: the value it equals, or the LIKE pattern it matches */
    static final class Filter
    {
        public String value;
        public String pattern;
    }
}
