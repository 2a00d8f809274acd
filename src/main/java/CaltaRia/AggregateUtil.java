/*
 * Walks each select-list column with a Visitor and reports whether an aggregate call appears
 * outside sub-queries.
 */
package CaltaRia;

/**
 * Finds aggregate calls (COUNT, SUM ...) in select lists.
 */
final class AggregateUtil
{
    public static boolean hasAggregate(NodeList<ColumnExpression> columns) throws Exception
    {
        // A one-element array, since the anonymous visitor can only capture effectively final
        // locals.
        final boolean[] found = new boolean[1];
        Visitor finder = new Visitor()
        {
            public boolean visit(Object node)
            {
                // Once found is true it stays true, and visit returns false for every later node,
                // including those of later columns.
                found[0] |= node instanceof FunctionCall && ((FunctionCall) node).isAggregate();
                // Aggregates of sub-queries are theirs.
                return !found[0] && !(node instanceof SubQuery);
            }
        };
        for (ColumnExpression column : columns)
            column.accept(finder);
        return found[0];
    }
}
