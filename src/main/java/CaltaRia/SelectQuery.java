/*
 * Holds one parsed SELECT as a tree node: the constructor takes every clause, and setters let
 * callers replace the columns, WHERE, GROUP BY with HAVING, FROM and DISTINCT, while ORDER BY,
 * TOP, OFFSET, FETCH, hints, union and options stay fixed. accept walks the clauses for a Visitor
 * in a fixed order, and toString renders the query with ExpressionRenderer. getRowLimit and
 * getRowOffset turn numeric literals into row counts.
 */
package CaltaRia;

import java.util.List;

/**
 * A SELECT: [DISTINCT] [TOP limit] columns FROM from WHERE where GROUP BY groupBy HAVING having
 * ORDER BY orderBy OFFSET offset FETCH fetch OPTION (...).
 */
class SelectQuery implements SqlNode, Sink
{
    private NodeList<ColumnExpression> columns;
    private Expression where;
    private final NodeList<Expression> orderBy;
    private final Expression limit;
    private NodeList<Expression> groupBy;
    private Expression having;
    private TableReference from;
    private final Expression offset;
    private final String hints;
    private final SqlNode union;
    private final Expression fetch;
    private boolean distinct;
    private final String options;

    public SelectQuery(NodeList<ColumnExpression> columns, Expression where, NodeList<Expression> orderBy, Expression limit,
        NodeList<Expression> groupBy, Expression having, TableReference from, Expression offset, String hints, SqlNode union,
        Expression fetch, boolean distinct, String options)
    {
        this.columns = columns;
        this.where = where;
        this.orderBy = orderBy;
        this.limit = limit;
        this.groupBy = groupBy;
        this.having = having;
        this.from = from;
        this.offset = offset;
        this.hints = hints;
        this.union = union;
        this.fetch = fetch;
        this.distinct = distinct;
        this.options = options;
    }

    public NodeList<ColumnExpression> getColumns()
    {
        return columns;
    }

    public void setColumns(NodeList<? extends Expression> columns)
    {
        // Copies into a new list and casts each entry, so an entry that is not a ColumnExpression
        // throws ClassCastException and the caller's list is not kept.
        NodeList<ColumnExpression> list = new NodeList<ColumnExpression>();
        for (Expression column : columns)
            list.add((ColumnExpression) column);
        this.columns = list;
    }

    public Expression getWhere()
    {
        return where;
    }

    public void setWhere(Expression where)
    {
        this.where = where;
    }

    public NodeList<Expression> getOrderBy()
    {
        return orderBy;
    }

    public Expression getLimit()
    {
        return limit;
    }

    public NodeList<Expression> getGroupBy()
    {
        return groupBy;
    }

    public void setGroupBy(NodeList<? extends Expression> groupBy, Expression having)
    {
        // A fresh list, so later changes to the given list are not seen; HAVING is always replaced
        // with it, so passing null drops the old one.
        this.groupBy = new NodeList<Expression>();
        this.groupBy.addAll(groupBy);
        this.having = having;
    }

    public Expression getHaving()
    {
        return having;
    }

    public void setHaving(Expression having)
    {
        this.having = having;
    }

    public TableReference getFrom()
    {
        return from;
    }

    public void setFrom(TableReference from)
    {
        this.from = from;
    }

    public Expression getOffset()
    {
        return offset;
    }

    public String getHints()
    {
        return hints;
    }

    public SqlNode getUnion()
    {
        return union;
    }

    public Expression getFetch()
    {
        return fetch;
    }

    public boolean isDistinct()
    {
        return distinct;
    }

    public void setDistinct(boolean distinct)
    {
        this.distinct = distinct;
    }

    public String getOptions()
    {
        return options;
    }

    /** The name of the table it reads, or null */
    public String getName()
    {
        return from == null ? null : from.getName();
    }

    public NodeList<String> getColumnNames()
    {
        NodeList<String> names = new NodeList<String>();
        for (ColumnExpression column : columns)
            names.add(column.getOutputName());
        return names;
    }

    /** The number of rows of TOP, else of FETCH, or -1 when none is given as a number */
    public int getRowLimit()
    {
        // TOP wins over FETCH: TOP 5 with FETCH 10 gives 5, and a TOP that is not a numeric
        // literal gives -1 even when FETCH is one.
        return count(limit != null ? limit : fetch);
    }

    /** The rows OFFSET skips, or -1 when none is given as a number */
    public int getRowOffset()
    {
        return count(offset);
    }

    private static int count(Expression rows)
    {
        // Anything but a numeric literal counts as -1; a numeric literal whose text parseInt
        // cannot read throws NumberFormatException.
        return rows instanceof Literal && ((Literal) rows).getType() == ValueType.NUMBER ? Integer.parseInt(((Literal) rows).getValue()) : -1;
    }

    /** The indexes whose columns a bulk operation keys its rows on; a query has none */
    public List<NamedNode> getIndexes()
    {
        return null;
    }

    /** The blocks of a plan; the parser keeps FROM, GROUP BY and ORDER BY as the query's own members */
    public List<SelectBlock> getBlocks()
    {
        // The list is immutable, so adding to it throws UnsupportedOperationException.
        return java.util.Collections.emptyList();
    }

    @Override
    public void accept(Visitor visitor) throws Exception
    {
        // A visitor returning false stops the walk here, so it sees this query but none of its
        // clauses.
        if (!visitor.visit(this))
            return;
        for (ColumnExpression column : columns)
            column.accept(visitor);
        if (from != null)
            from.accept(visitor);
        // Visits columns, FROM, WHERE, HAVING, TOP, OFFSET and FETCH, then GROUP BY and ORDER BY;
        // null clauses are skipped, but groupBy and orderBy must be lists, since a null one throws
        // NullPointerException, and the union query is not visited.
        for (Expression expression : new Expression[] { where, having, limit, offset, fetch })
        {
            if (expression != null)
                expression.accept(visitor);
        }
        for (Expression expression : groupBy)
            expression.accept(visitor);
        for (Expression expression : orderBy)
            expression.accept(visitor);
    }

    @Override
    public String toString()
    {
        return new ExpressionRenderer().render(this);
    }
}
