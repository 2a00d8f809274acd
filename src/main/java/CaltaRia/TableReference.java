/*
 * Models one FROM entry, either a named table or an aliased SELECT, linked to the next entry
 * through its join so that a FROM becomes a chain. accept walks that chain: the entry itself, then
 * its derived query, then the joined entry and the join condition. Alias and join can still be
 * changed after construction; the other fields are fixed.
 */
package CaltaRia;

/**
 * A table of FROM: a named table or a derived table (a SELECT), with its alias, and the join
 * that follows it. Column and function qualifiers are table references too.
 */
class TableReference
{
    private final String catalog;
    private final String schema;
    private final String name;
    private final SelectQuery query;
    private String alias;
    private JoinClause join;

    public TableReference(String catalog, String schema, String name, String alias)
    {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.alias = alias;
        this.query = null;
    }

    /**
     * A derived table has no catalog, schema or name, so getAlias gives null when no alias is
     * written.
     */
    public TableReference(SelectQuery query, String alias)
    {
        this.catalog = null;
        this.schema = null;
        this.name = null;
        this.query = query;
        this.alias = alias;
    }

    public String getCatalog()
    {
        return catalog;
    }

    public String getSchema()
    {
        return schema;
    }

    public String getName()
    {
        return name;
    }

    /** The derived table's query, or null */
    public SelectQuery getQuery()
    {
        return query;
    }

    /** The alias, else the table's name */
    public String getAlias()
    {
        // Example: orders with alias o gives "o"; orders without an alias gives "orders".
        return alias != null ? alias : name;
    }

    /** The alias as written, or null */
    String getWrittenAlias()
    {
        return alias;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    /** The columns of a derived table, or null */
    public NodeList<ColumnExpression> getColumns()
    {
        return query == null ? null : query.getColumns();
    }

    public boolean hasJoin()
    {
        return join != null;
    }

    public JoinClause getJoin()
    {
        return join;
    }

    public void setJoin(JoinClause join)
    {
        this.join = join;
    }

    /**
     * Visits this table; when the visitor goes on, the derived table's query and the joins that
     * follow.
     */
    public void accept(Visitor visitor) throws Exception
    {
        // A visitor returning false here skips the derived query, the joined tables and the join
        // condition.
        if (!visitor.visit(this))
            return;
        if (query != null)
            query.accept(visitor);
        if (join != null)
        {
            // The joined table's own accept continues on to its join in turn, so every entry after
            // this one in the chain is visited.
            join.getTable().accept(visitor);
            // A join may have no condition; when present, it is visited after all the tables
            // joined after this entry.
            if (join.getCondition() != null)
                join.getCondition().accept(visitor);
        }
    }
}
