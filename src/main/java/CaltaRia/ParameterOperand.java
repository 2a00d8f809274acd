/*
 * Wraps one fixed SqlValue as an operand. evaluate ignores its context and returns the same value
 * on every call.
 */
package CaltaRia;

/**
 * An operand whose value is given before the comparison runs: a parameter's, or one the driver
 * computed.
 */
class ParameterOperand extends Operand
{
    private final SqlValue value;

    public ParameterOperand(SqlValue value)
    {
        this.value = value;
    }

    public SqlValue evaluate(ValueContext context)
    {
        return value;
    }

    public boolean hasValue()
    {
        return true;
    }

    public boolean isNullValue()
    {
        // value must be non-null here, since isNull is called on it.
        return value.isNull();
    }

    public Object getConstantValue()
    {
        return value.getValue();
    }

    public boolean requiresLocalEvaluation()
    {
        return false;
    }
}
