package CaltaRia;

/**
 * A node of a plan that stands for a value: its source expression, and how it may be edited.
 */
interface ExprNode extends Cloneable
{
    Expression getSource();

    boolean accepts(String value);

    boolean isRequired();

    ValueKind getType();

    boolean isEditable();

    Object clone();
}
