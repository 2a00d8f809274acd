/*
 * An abstract side of a comparison. Subclasses give its value within a context, or say whether
 * that value is constant, null or only computable in the driver.
 */
package CaltaRia;

/**
 * A side of a comparison.
 */
abstract class Operand
{
    public abstract SqlValue evaluate(ValueContext context) throws Exception;

    /** Whether the value is known before the rows are read */
    public abstract boolean hasValue();

    public abstract boolean isNullValue();

    public abstract Object getConstantValue();

    /** Whether only the driver can evaluate it, so that it cannot go to the source */
    public abstract boolean requiresLocalEvaluation();
}
