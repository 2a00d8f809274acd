/*
 * Represents an INSERT statement of a table and a column list, and writes it as SQL text. setTable
 * and setColumns fill it in. writeTo then joins the column names and their rendered values, with
 * Parameter values as ? markers, and puts the schema-qualified table name in front.
 */
package CaltaRia;

/**
 * INSERT INTO a table of columns and the values they take; a Parameter value is written as a ?
 * marker.
 */
class InsertStatement extends SqlStatement
{
    private ColumnList columns = new ColumnList();

    public InsertStatement(StatementReader reader)
    {
        super(reader);
    }

    public void setTable(TableReference table)
    {
        // Both the table reference and its name are stored, so parts of the statement that read
        // only tableName still see it.
        this.table = table;
        this.tableName = table.getName();
    }

    public void setColumns(ColumnList columns)
    {
        this.columns = columns;
    }

    @Override
    public void writeTo(StatementWriter writer) throws Exception
    {
        StringBuilder names = new StringBuilder();
        StringBuilder values = new StringBuilder();
        // Names and values are built in the same order, so the n-th name matches the n-th value;
        // with schema dbo, table T and columns a=Parameter, b=5, the text is INSERT INTO dbo.T (a,
        // b) VALUES (?, 5).
        for (ColumnExpression column : columns.getExpressions())
        {
            names.append(names.length() > 0 ? ", " : "").append(column.getName());
            // Values other than Parameter are written inline through a new ExpressionRenderer for
            // each value.
            values.append(values.length() > 0 ? ", " : "").append(column.getValue() instanceof Parameter ? "?" : new ExpressionRenderer().render(column.getValue()));
        }
        // The schema and a dot go before the name only when the table has a schema.
        String name = table.getSchema() == null ? table.getName() : table.getSchema() + "." + table.getName();
        writer.text.append("INSERT INTO ").append(name).append(" (").append(names).append(") VALUES (").append(values).append(")");
    }

    @Override
    public Object clone()
    {
        InsertStatement statement = new InsertStatement(getReader());
        statement.copyFrom(this);
        // The clone shares this statement's ColumnList object, so a change to one list shows in
        // both statements.
        statement.columns = columns;
        return statement;
    }
}
