/*
 * Gives every SQL expression node default answers and shared operations: toValue and toString go
 * through ExpressionRenderer, accept walks the tree depth first for a Visitor, and clone copies
 * through Object.clone. Subclasses override the name getters and getChildren to expose their own
 * parts.
 */
package CaltaRia;

/**
 * Base of the nodes of a parsed SQL expression. The names a node answers are null where they do
 * not apply.
 */
abstract class Expression implements Cloneable
{
    public String getFunctionName()
    {
        return null;
    }

    public String getAlias()
    {
        return null;
    }

    public boolean hasAlias()
    {
        return getAlias() != null;
    }

    public String getTableName()
    {
        return null;
    }

    public String getColumnName()
    {
        return null;
    }

    /** The node's value: here its SQL text, of any type; a literal gives its typed value */
    public Value toValue()
    {
        return new Value(ValueType.ANY, toString());
    }

    /**
     * Hands the node to the visitor and, when the visitor asks for it, its children.
     */
    public void accept(Visitor visitor) throws Exception
    {
        // A false from visit skips the node's whole subtree; children that are neither Expression
        // nor SqlNode, null included, are passed over.
        if (visitor.visit(this))
        {
            for (Object child : getChildren())
            {
                if (child instanceof Expression)
                    ((Expression) child).accept(visitor);
                else if (child instanceof SqlNode)
                    ((SqlNode) child).accept(visitor);
            }
        }
    }

    protected Object[] getChildren()
    {
        // A node is a leaf by default, so accept visits only the node itself.
        return new Object[0];
    }

    /** Whether the node is a constant (a Literal) */
    public boolean isLiteral()
    {
        return this instanceof Literal;
    }

    /** The node as a constant, or null when it is none */
    public Literal getLiteral()
    {
        return this instanceof Literal ? (Literal) this : null;
    }

    /** A copy of the node and of the nodes under it */
    @Override
    public Object clone()
    {
        try
        {
            // Expression is Cloneable, so super.clone does not throw here; the catch exists only
            // because the checked exception must be handled.
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString()
    {
        return new ExpressionRenderer().render(this);
    }
}
