/*
 * Joins two query trees with a set operation and takes part in visitor walks over the SQL tree.
 */
package CaltaRia;

/**
 * Two queries joined by UNION, UNION ALL, EXCEPT or INTERSECT.
 */
class CompoundQuery implements SqlNode
{
    private final SqlNode left;
    private final SetOperation operation;
    private final SqlNode right;

    public CompoundQuery(SqlNode left, SetOperation operation, SqlNode right)
    {
        this.left = left;
        this.operation = operation;
        this.right = right;
    }

    public SqlNode getLeft()
    {
        return left;
    }

    public SetOperation getOperation()
    {
        return operation;
    }

    public SqlNode getRight()
    {
        return right;
    }

    @Override
    public void accept(Visitor visitor) throws Exception
    {
        // visit returns whether to descend: true walks the left query and then the right, false
        // skips both subtrees, and an exception from either stops the walk.
        if (visitor.visit(this))
        {
            left.accept(visitor);
            right.accept(visitor);
        }
    }
}
