/*
 * Subclasses supply visiting, cloning and their item list. The base holds the source, the columns
 * and the reader, and its constructor sets only the reader.
 */
package CaltaRia;

/**
 * Base of the parts of a view definition: the view's source (its name), the source's columns
 * and the reader it was parsed with.
 */
abstract class ViewNode implements Cloneable
{
    protected TableReference source;
    protected NodeList<ColumnExpression> columns;
    protected StatementReader context;

    protected ViewNode(StatementReader context)
    {
        this.context = context;
    }

    public TableReference getSource()
    {
        return source;
    }

    public abstract void visit(Visitor visitor) throws Exception;

    @Override
    public abstract Object clone();

    public abstract NodeList<Expression> getItems();

    protected void copyFrom(ViewNode node)
    {
        // copyFrom assigns references, so the target shares the same TableReference, column list
        // and reader with node rather than copies of them.
        source = node.source;
        columns = node.columns;
        context = node.context;
    }
}
