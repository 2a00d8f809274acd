/*
 * Holds one ColumnOperand, fixed at construction and never replaced.
 */
package CaltaRia;

/**
 * A column operand a filter refers to.
 */
class OperandReference
{
    private final ColumnOperand operand;

    public OperandReference(ColumnOperand operand)
    {
        this.operand = operand;
    }
}
