/*
 * Wraps one value and classifies it for comparison; compareWith picks its rule from the classes of
 * both sides.
 */
package CaltaRia;

import java.time.LocalDateTime;

/**
 * A value a condition compares: NULL, a number, text, a date and time or a truth value.
 * Numbers compare as numbers, dates as dates, text without regard to letter case; NULL comes
 * before every other value and equals only NULL.
 */
class SqlValue
{
    private final Object value;

    public SqlValue(Object value)
    {
        this.value = value;
    }

    public boolean isNull()
    {
        return value == null;
    }

    public Object getValue()
    {
        return value;
    }

    public ValueType getDataType()
    {
        // Anything that is not null, a Number, a Boolean or a date counts as STRING, a list
        // included.
        return value == null ? ValueType.NULL : value instanceof Number ? ValueType.NUMBER : value instanceof Boolean ? ValueType.BOOLEAN
            : value instanceof DateTimeValue || value instanceof java.util.Date ? ValueType.DATETIME : ValueType.STRING;
    }

    public int compareWith(SqlValue other)
    {
        Object left = getValue(), right = other.getValue();
        // Null sorts first: null against 5 gives -1, and null against null gives 0.
        if (left == null || right == null)
            return left == right ? 0 : left == null ? -1 : 1;
        if (left instanceof Number || right instanceof Number)
            return Double.compare(NumberParser.toDouble(left, Double.NaN), NumberParser.toDouble(right, Double.NaN));
        if (getDataType() == ValueType.DATETIME || other.getDataType() == ValueType.DATETIME)
            return LocalDateTime.from(ValueConverter.toDateTime(left, null)).compareTo(LocalDateTime.from(ValueConverter.toDateTime(right, null)));
        // Booleans and all other values fall through to text, so false sorts before true and "abc"
        // equals "ABC".
        return left.toString().compareToIgnoreCase(right.toString());
    }
}
