/*
 * Wraps a BigDecimal as a DataValue of the Primitive kind.
 */
package CaltaRia;

import java.math.BigDecimal;

/**
 * A decimal leaf.
 */
class DecimalValue extends DataValue
{
    public DecimalValue(BigDecimal value)
    {
        super(value, ValueKind.Primitive);
    }
}
