/*
 * Turns a single SELECT nested in another query into a plan node. The constructor walks the parsed
 * query once, and for each column qualified by the outer table's name that has no value yet, it
 * records the matching outer column and gives the column a ? value, so getColumns and the markers
 * keep the same order. Each node takes its name from a class-wide counter. The node holds child
 * nodes but keeps nothing from the depth, entry, context and flag setters, and it refuses copy and
 * attach.
 */
package CaltaRia;

import java.util.ArrayList;
import java.util.List;

/**
 * A sub-query as a node of the plan of the query around it. The columns it names through the
 * outer table's name or alias are correlated: in its SQL each is a ? marker, run with the value
 * of that column in the outer row (getColumns, in the order of the markers).
 */
class SubQueryNode implements QueryNode, SqlNode
{
    /**
     * Last id handed out, shared by all instances; it is read and raised only under the class lock
     * in the constructor, so two nodes built at once get distinct ids.
     */
    private static int lastId;
    /**
     * The sub-query wrapped as a table reference, built with null as its second argument;
     * setStatement may replace it, and accept walks whatever it holds at that time.
     */
    private TableReference statement;
    /**
     * Outer columns in the order their markers were met during the walk; duplicates are kept, so a
     * column named twice is bound twice.
     */
    private final List<ColumnDef> columns = new ArrayList<ColumnDef>();
    private final List<QueryNode> children = new ArrayList<QueryNode>();
    private final int id;

    public SubQueryNode(SqlNode query, String outerTable, final ColumnMetadata[] outerColumns) throws Exception
    {
        // Any query that is not a SelectQuery throws here, before the walk records anything.
        if (!(query instanceof SelectQuery))
            throw ErrorFactory.create("Query", "A sub-query of a query the driver answers is a single SELECT.", new Object[0]);
        this.statement = new TableReference((SelectQuery) query, null);
        // Copied to a final local so the anonymous visitor can read it; outerColumns is already
        // final.
        final String table = outerTable;
        query.accept(new Visitor()
        {
            public boolean visit(Object node) throws Exception
            {
                // Only columns still without a value and qualified by the outer table's name,
                // compared with Platform.sameName, count as correlated; the value set below makes
                // a later visit of the same column skip it.
                if (node instanceof ColumnExpression && ((ColumnExpression) node).getValue() == null && ((ColumnExpression) node).getQualifier() != null
                    && Platform.sameName(((ColumnExpression) node).getQualifier().getName(), table))
                {
                    ColumnExpression column = (ColumnExpression) node;
                    // find throws when the outer table has no such column, so one misspelt
                    // correlated column fails the whole construction; e.g. with outer table T of
                    // columns A and B, a condition x = T.B records B's metadata as the first
                    // column.
                    columns.add(outerColumns[find(outerColumns, column.getName())]);
                    column.setValue(new ColumnExpression("?"));
                }
                return true;
            }
        });
        // The counter is static, so the lock is taken on the class object rather than on this
        // instance.
        synchronized (SubQueryNode.class)
        {
            this.id = ++lastId;
        }
    }

    /**
     * Linear search with Platform.sameName; the first match wins, and no match throws with the
     * name in the message.
     */
    private static int find(ColumnMetadata[] columns, String name) throws ExecException
    {
        for (int i = 0; i < columns.length; i++)
        {
            if (Platform.sameName(columns[i].getName(), name))
                return i;
        }
        throw ErrorFactory.create("Query", "Invalid column name '{0}'.", new Object[] { name });
    }

    public TableReference getStatement()
    {
        return statement;
    }

    public Iterable<? extends ColumnDef> getColumns()
    {
        return columns;
    }

    public void setStatement(TableReference statement)
    {
        this.statement = statement;
    }

    /**
     * Name built from the id, e.g. the third node made in the process is named subquery3.
     */
    public String getName()
    {
        return "subquery" + id;
    }

    /** A sub-query stands for no object of the database */
    public ObjectReference getDefinition()
    {
        return null;
    }

    public ObjectReference getTarget()
    {
        return null;
    }

    /**
     * Reports resolved at all times; the depth, entry, context and flag setters below keep
     * nothing.
     */
    public boolean isResolved()
    {
        return true;
    }

    public void setDepth(int depth)
    {
    }

    /**
     * Counts only the nodes added through addChild.
     */
    public int getCount()
    {
        return children.size();
    }

    public void setEntry(int index, NodeEntry entry)
    {
    }

    public void setContext(NodeContext context)
    {
    }

    public void addChild(QueryNode node)
    {
        children.add(node);
    }

    public void setFlag(boolean flag)
    {
    }

    /** The SQL of a sub-query is made for the outer row it runs with, so it is not copied */
    public QueryNode copy() throws Exception
    {
        throw ErrorFactory.create("Query", "A sub-query is not copied.", new Object[0]);
    }

    public QueryNode attach(int index, PlanTree.Node.Kind type) throws Exception
    {
        throw ErrorFactory.create("Query", "A sub-query takes no nodes of its own.", new Object[0]);
    }

    public int getId()
    {
        return id;
    }

    /**
     * No plan kind: callers that switch on getType get null for this node.
     */
    public PlanTree.Node.Kind getType()
    {
        return null;
    }

    /**
     * Renders through ExpressionRenderer, which is handed this whole node; toString goes the same
     * way.
     */
    public StringBuilder appendTo(StringBuilder builder)
    {
        return builder.append(new ExpressionRenderer().render(this));
    }

    /**
     * Visits the query of the current statement, so after setStatement a visitor sees the new
     * query, not the one the constructor walked.
     */
    public void accept(Visitor visitor) throws Exception
    {
        statement.getQuery().accept(visitor);
    }

    @Override
    public String toString()
    {
        return appendTo(new StringBuilder()).toString();
    }
}
