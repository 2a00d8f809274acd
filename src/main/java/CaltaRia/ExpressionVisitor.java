/*
 * Dispatches each visited node by class to one of four hooks and reports whether the walk should
 * descend.
 */
package CaltaRia;

/**
 * A visitor told apart by the kind of node: a table of the FROM clause, a list of values, a
 * sub-query, or any other expression. The walk goes on under an expression only.
 */
interface ExpressionVisitor extends Visitor
{
    void visitTable(TableReference table) throws ExecException;

    void visitArgumentList(ValueList list) throws ExecException;

    void visitSubQuery(SubQuery query) throws ExecException;

    void visitExpression(Expression expression) throws ExecException;

    /**
     * Checks run in order, so a node matching an earlier type never reaches visitExpression; an
     * expression returns true, and every other node returns whether it is an SqlNode.
     */
    @Override
    default boolean visit(Object node) throws Exception
    {
        if (node instanceof TableReference)
            visitTable((TableReference) node);
        else if (node instanceof ValueList)
            visitArgumentList((ValueList) node);
        else if (node instanceof SubQuery)
            visitSubQuery((SubQuery) node);
        else if (node instanceof Expression)
        {
            visitExpression((Expression) node);
            return true;
        }
        return node instanceof SqlNode;
    }
}
