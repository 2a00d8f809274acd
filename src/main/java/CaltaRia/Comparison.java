/*
 * Holds one comparison as two expression operands with an operator, an optional modifier and
 * optional trailing text. Walkers reach the operands through getChildren, and clone copies the
 * operand trees while sharing the rest.
 */
package CaltaRia;

/**
 * left operator [modifier] right, e.g. a = b, a >= ANY (SELECT ...), a IN (1, 2), a IS NULL,
 * a BETWEEN x AND y (the right side a list of the two bounds), a LIKE p ESCAPE e (the options).
 */
class Comparison extends Criterion
{
    private final Expression left;
    private final ComparisonOperator operator;
    /** ANY, ALL or SOME, or null */
    private final String modifier;
    private final Expression right;
    /** Text that follows the right side, such as an ESCAPE clause, or null */
    private final String options;

    public Comparison(Expression left, ComparisonOperator operator, String modifier, Expression right, String options)
    {
        this.left = left;
        this.operator = operator;
        this.modifier = modifier;
        this.right = right;
        this.options = options;
    }

    public Comparison(Expression left, ComparisonOperator operator, String modifier, Expression right)
    {
        this(left, operator, modifier, right, null);
    }

    public Comparison(Expression left, ComparisonOperator operator, Expression right)
    {
        this(left, operator, null, right, null);
    }

    public Expression getLeft()
    {
        return left;
    }

    public ComparisonOperator getOperator()
    {
        return operator;
    }

    public String getModifier()
    {
        return modifier;
    }

    public Expression getRight()
    {
        return right;
    }

    public String getOptions()
    {
        return options;
    }

    /** The name of the column on the left, or null */
    @Override
    public String getColumnName()
    {
        // The right side is never consulted: for 5 = col the name comes from the left operand 5,
        // not from col.
        return left.getColumnName();
    }

    public boolean isLeftLiteral()
    {
        // False when left is null, since instanceof is false for null.
        return left instanceof Literal;
    }

    public boolean isRightLiteral()
    {
        return right instanceof Literal;
    }

    @Override
    protected Object[] getChildren()
    {
        // Left before right, the order in which a walker meets them.
        return new Object[] { left, right };
    }

    @Override
    public Object clone()
    {
        // Operands are cloned deeply, while the enum operator and the immutable strings are
        // shared; a null operand makes this throw NullPointerException.
        return new Comparison((Expression) left.clone(), operator, modifier, (Expression) right.clone(), options);
    }
}
