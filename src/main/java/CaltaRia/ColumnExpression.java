/*
 * Stands for two things: a plain column reference, where value is null, and a select or insert
 * item that pairs a name with a value expression and an optional alias. The constructors chain to
 * the three-argument form. clone deep-copies the value but shares the table reference, and
 * getOutputName picks the name a result shows.
 */
package CaltaRia;

/**
 * A column: a reference to a column, optionally qualified by its table, or an item of a select
 * list, which may hold any expression and an alias.
 */
class ColumnExpression extends Identifier implements ExprNode
{
    /** The qualifier, or null */
    protected TableReference table;
    /** The expression of a select item that is not a plain column, or null */
    private Expression value;
    private String alias;

    public ColumnExpression(String name)
    {
        super(name);
    }

    public ColumnExpression(TableReference table, String name)
    {
        super(name);
        this.table = table;
    }

    /** A column of an INSERT with the value it takes */
    public ColumnExpression(String name, Expression value)
    {
        // The column is unqualified, so table stays null.
        this(null, name, value);
    }

    /** A column with a value, such as a select item or an assignment, with or without an alias */
    public ColumnExpression(TableReference table, String name, String alias, Expression value)
    {
        this(table, name, value);
        this.alias = alias;
    }

    public ColumnExpression(TableReference table, String name, Expression value)
    {
        super(name);
        this.table = table;
        this.value = value;
    }

    /** A select item computed by an expression */
    public ColumnExpression(Expression value)
    {
        // The name is null, so getOutputName returns the alias, or null when none is set.
        super(null);
        this.value = value;
    }

    @Override
    public TableReference getQualifier()
    {
        return table;
    }

    public Expression getValue()
    {
        return value;
    }

    /** A select item wraps its value; a column reference wraps none */
    public Expression getSource()
    {
        return value;
    }

    public void setValue(Expression value)
    {
        this.value = value;
    }

    @Override
    public String getAlias()
    {
        return alias;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    @Override
    public String getTableName()
    {
        return table == null ? null : table.getName();
    }

    @Override
    public String getColumnName()
    {
        return name;
    }

    /** Whether the column is given a value, NULL included */
    public boolean hasValue()
    {
        // An explicit NULL literal counts as a value; only an absent expression gives false.
        return value != null;
    }

    public boolean isNullValue()
    {
        // A column with no value gives false here, while an explicit NULL literal gives true.
        return value instanceof Literal && ((Literal) value).isNull();
    }

    /** The name the column has in the result: its alias, else its name */
    public String getOutputName()
    {
        return alias != null ? alias : name;
    }

    @Override
    protected Object[] getChildren()
    {
        // The array always has one slot, which is null for a plain reference.
        return new Object[] { value };
    }

    @Override
    public Object clone()
    {
        // copyFrom overwrites the table and name given here right after.
        ColumnExpression clone = new ColumnExpression(table, name);
        clone.copyFrom(this);
        return clone;
    }

    protected void copyFrom(ColumnExpression other)
    {
        name = other.name;
        table = other.table;
        // Only the value is cloned; the table reference and the strings are shared with the
        // original.
        value = other.value == null ? null : (Expression) other.value.clone();
        alias = other.alias;
    }
}
