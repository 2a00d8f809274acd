/*
 * Gives plan nodes one set of defaults for the editing questions, so a node overrides only what
 * differs; its type defaults to ValueKind.defaultKind().
 */
package CaltaRia;

/**
 * A node of a plan that stands for a value: its source expression, and how it may be edited. An
 * expression of a query accepts no value, is not required and is not editable.
 */
interface ExprNode extends Cloneable
{
    Expression getSource();

    default boolean accepts(String value)
    {
        return false;
    }

    default boolean isRequired()
    {
        return false;
    }

    default ValueKind getType()
    {
        return ValueKind.defaultKind();
    }

    default boolean isEditable()
    {
        return false;
    }

    /**
     * Redeclared here so that code holding the interface can copy a node without casting it to its
     * class.
     */
    Object clone();
}
