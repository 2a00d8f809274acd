package CaltaRia;

/**
 * A constant: a string, number or date-time text with its type, or NULL.
 */
class Literal extends Expression
{
    private final ValueType type;
    private final String value;

    public Literal(ValueType type, String value)
    {
        this.type = type;
        this.value = value;
    }

    /**
     * A literal of a value; null gives NULL.
     */
    public Literal(Object value)
    {
        this(value == null ? ValueType.NULL : value instanceof Number ? ValueType.NUMBER : ValueType.STRING,
            value == null ? null : value.toString());
    }

    public ValueType getType()
    {
        return type;
    }

    public String getValue()
    {
        return value;
    }
}
