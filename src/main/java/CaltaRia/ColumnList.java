/*
 * A named list of ForeignKeyRow column descriptions that can be looked up by position through
 * getAt or by name through getByName, with keyOf supplying each row's name as the key. Each index
 * or name getter finds the row first and then returns one of its fields, so a failed lookup
 * surfaces as the FeedException these methods declare. Alongside the rows it keeps a separate
 * vector of ColumnExpression objects that add appends to and getExpressions returns.
 */
package CaltaRia;

public class ColumnList extends NamedList<ForeignKeyRow>
{
    /** The columns of an INSERT and the values they take, as BulkInsertStatement adds them */
    private final java.util.Vector<ColumnExpression> expressions = new java.util.Vector<ColumnExpression>();

    /**
     * Appends only to the expression vector; the named rows read by the getters and by getColumns
     * do not change.
     */
    public void add(ColumnExpression column)
    {
        expressions.add(column);
    }

    public java.util.Vector<ColumnExpression> getExpressions()
    {
        // Returns the live vector rather than a copy, so changes the caller makes show up in later
        // calls.
        return expressions;
    }

    public ColumnList(ForeignKeyRow as[])
    {
        super(as);
    }

    public ColumnList(ForeignKeyRow column)
    {
        super(column);
    }

    /**
     * Starts with no rows, built from an empty array.
     */
    public ColumnList()
    {
        super(new ForeignKeyRow[0]);
    }

    public ForeignKeyRow getColumn(int index)
        throws FeedException
    {
        // Index and name overloads work the same way throughout: look the row up, then read one
        // field from it.
        return getAt(index);
    }

    public ForeignKeyRow getColumn(String name)
        throws FeedException
    {
        return getByName(name);
    }

    public String getName(int index)
        throws FeedException
    {
        return getAt(index).getName();
    }

    public String getName(String name)
        throws FeedException
    {
        return getByName(name).getName();
    }

    public String getType(int index)
        throws FeedException
    {
        return getAt(index).getType();
    }

    public String getType(String name)
        throws FeedException
    {
        return getByName(name).getType();
    }

    public String getDefault(int index)
        throws FeedException
    {
        return getAt(index).getDefault();
    }

    public String getDefault(String name)
        throws FeedException
    {
        return getByName(name).getDefault();
    }

    public String getLabel(int index)
        throws FeedException
    {
        return getAt(index).getLabel();
    }

    public String getLabel(String name)
        throws FeedException
    {
        return getByName(name).getLabel();
    }

    public String getAlias(int index)
        throws FeedException
    {
        return getAt(index).getAlias();
    }

    public String getAlias(String name)
        throws FeedException
    {
        return getByName(name).getAlias();
    }

    public String getComment(int index)
        throws FeedException
    {
        return getAt(index).getComment();
    }

    public String getComment(String name)
        throws FeedException
    {
        return getByName(name).getComment();
    }

    public String getFormat(int index)
        throws FeedException
    {
        return getAt(index).getFormat();
    }

    public String getFormat(String name)
        throws FeedException
    {
        return getByName(name).getFormat();
    }

    public String getSource(int index)
        throws FeedException
    {
        return getAt(index).getSource();
    }

    public String getSource(String name)
        throws FeedException
    {
        return getByName(name).getSource();
    }

    public String getDefaultValue(int index)
        throws FeedException
    {
        return getAt(index).getDefaultValue();
    }

    public String getDefaultValue(String name)
        throws FeedException
    {
        return getByName(name).getDefaultValue();
    }

    public String getTarget(int index)
        throws FeedException
    {
        return getAt(index).getTarget();
    }

    public String getTarget(String name)
        throws FeedException
    {
        return getByName(name).getTarget();
    }

    public int getPrecision(int index)
        throws FeedException
    {
        return getAt(index).getPrecision();
    }

    public int getPrecision(String name)
        throws FeedException
    {
        return getByName(name).getPrecision();
    }

    public ForeignKeyRow[] getColumns()
    {
        // Builds an array of the rows in items, passing a presized array for toArray to fill.
        return items.toArray(new ForeignKeyRow[items.size()]);
    }

    /**
     * Returns 0 for every pair, so a stable sort using this comparator keeps the rows in their
     * existing order.
     */
    public int compare(ForeignKeyRow o1, ForeignKeyRow o2)
    {
        return 0;
    }

    /**
     * Items are found by their name.
     */
    protected String keyOf(ForeignKeyRow item)
    {
        return item.getName();
    }
}
