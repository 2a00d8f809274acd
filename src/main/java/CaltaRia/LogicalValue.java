/*
 * Base of condition results; the Boolean it is given goes to SqlValue unchanged.
 */
package CaltaRia;

/**
 * The value of a condition: TRUE, FALSE or UNKNOWN, which is NULL.
 */
abstract class LogicalValue extends SqlValue
{
    protected LogicalValue(Boolean value)
    {
        super(value);
    }
}
