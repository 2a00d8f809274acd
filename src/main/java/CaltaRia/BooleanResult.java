/*
 * The constructor is private, so these three are the only instances and can be compared with ==.
 * UNKNOWN holds null.
 */
package CaltaRia;

/**
 * The three results of a condition.
 */
final class BooleanResult extends LogicalValue
{
    public static final BooleanResult TRUE = new BooleanResult(Boolean.TRUE);
    public static final BooleanResult FALSE = new BooleanResult(Boolean.FALSE);
    public static final BooleanResult UNKNOWN = new BooleanResult(null);

    private BooleanResult(Boolean value)
    {
        super(value);
    }
}
