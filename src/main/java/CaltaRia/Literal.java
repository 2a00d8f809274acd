/*
 * Holds an SQL constant as its type plus text, optionally with the typed Value it came from and an
 * alias. toValue prefers the stored Value and otherwise builds a new one from type and text on
 * each call. getRawValue and toSql both go through toValue.
 */
package CaltaRia;

/**
 * A constant: a string, number or date-time text with its type, or NULL.
 */
class Literal extends Expression
{
    private final ValueType type;
    private final String value;
    private Value typed;
    private String alias;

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
        // null gives NULL, any Number gives NUMBER, and everything else gives STRING through
        // toString, so a Boolean becomes the text "true".
        this(value == null ? ValueType.NULL : value instanceof Number ? ValueType.NUMBER : ValueType.STRING,
            value == null ? null : value.toString());
    }

    /** A literal of a typed value, which SQL text shows as toSqlText gives it */
    public Literal(Value value)
    {
        this(value.getType(), value.toSqlText());
        // Kept so that toValue returns this same Value rather than one rebuilt from the SQL text.
        this.typed = value;
    }

    public Literal(String alias, Value value)
    {
        this(value);
        this.alias = alias;
    }

    @Override
    public String getAlias()
    {
        return alias;
    }

    /** The typed value */
    @Override
    public Value toValue()
    {
        return typed != null ? typed : new Value(type, value);
    }

    /** The value's text, or null for NULL */
    public Object getRawValue()
    {
        return toValue().getRawValue();
    }

    /** The literal as SQL, its value a parameter of the context unless it is NULL */
    public String toSql(ParamContext context)
    {
        return ValueFormatter.format(toValue(), context);
    }

    public boolean isNull()
    {
        return type == ValueType.NULL;
    }

    /** The text of the value, or the default for NULL */
    public String getString(String defaultValue)
    {
        // The default is used only when the text is null, not when it is empty.
        return value == null ? defaultValue : value;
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
