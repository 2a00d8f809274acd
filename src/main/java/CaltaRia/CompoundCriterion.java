/*
 * Binary node of a condition tree that joins two operands with a logical operator; walkers see the
 * operands left then right through getChildren.
 */
package CaltaRia;

/**
 * Two conditions joined by AND or OR.
 */
class CompoundCriterion extends Criterion
{
    private final Expression left;
    private final LogicalOperator operator;
    private final Expression right;

    public CompoundCriterion(Expression left, LogicalOperator operator, Expression right)
    {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Expression getLeft()
    {
        return left;
    }

    public LogicalOperator getOperator()
    {
        return operator;
    }

    public Expression getRight()
    {
        return right;
    }

    @Override
    protected Object[] getChildren()
    {
        return new Object[] { left, right };
    }

    @Override
    public Object clone()
    {
        // Copies both operand trees by cloning them and shares the operator enum; a null operand
        // makes this throw NullPointerException.
        return new CompoundCriterion((Expression) left.clone(), operator, (Expression) right.clone());
    }
}
