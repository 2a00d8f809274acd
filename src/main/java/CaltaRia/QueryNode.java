package CaltaRia;

/**
 * A node of the query tree.
 */
public interface QueryNode extends PlanNode, SqlNode
{
    /**
     * The statement of the node
     *
     * @return the statement
     */
    public TableReference getStatement();

    /**
     * The columns of the outer query the node names, which it is run with as parameters
     *
     * @return the columns
     */
    public Iterable<? extends ColumnDef> getColumns();

    /**
     * Sets the statement of the node.
     *
     * @param statement the statement
     */
    public void setStatement(TableReference statement);

    /**
     * The name of the node
     *
     * @return the name
     */
    public String getName();

    /**
     * The definition of the node
     *
     * @return the definition
     */
    public ObjectReference getDefinition();

    /**
     * The target of the node
     *
     * @return the target
     */
    public ObjectReference getTarget();

    /**
     * Whether the node is resolved.
     *
     * @return the flag
     */
    public boolean isResolved();

    /**
     * Sets the depth of the node
     *
     * @param depth the depth
     */
    public void setDepth(int depth);

    /**
     * Returns the number of child nodes
     *
     * @return the number
     */
    public int getCount();

    /**
     * Sets the entry at a position
     *
     * @param index the position
     * @param entry the entry
     */
    public void setEntry(int index, NodeEntry entry);

    /**
     * Sets the context of the node
     *
     * @param context the context
     */
    public void setContext(NodeContext context);

    /**
     * Adds a child node
     *
     * @param node the child node
     * @throws Exception
     */
    public void addChild(QueryNode node)
        throws Exception;

    /**
     * Sets the flag
     *
     * @param flag the flag
     */
    public void setFlag(boolean flag);

    /**
     * Copies the node
     *
     * @return the new node
     * @throws Exception
     */
    public QueryNode copy()
        throws Exception;

    /**
     * Attaches a node to the tree
     *
     * @param index index of the new node
     * @param type type of the node
     * @return the new node
     * @throws Exception
     */
    public QueryNode attach(int index, PlanTree.Node.Kind type)
        throws Exception;

    /**
     * Returns the id of the node
     *
     * @return the id
     */
    public int getId();

    /**
     * Returns the type of the node
     *
     * @return the type
     */
    public PlanTree.Node.Kind getType();

    /**
     * Appends the node to a builder
     *
     * @param builder the builder
     * @return the builder
     * @throws Exception
     */
    public StringBuilder appendTo(StringBuilder builder)
        throws Exception;
}
