package CaltaRia;

/**
 * A column descriptor: name, type, default, label, alias, comment, format, source, default value,
 * target and precision.
 */
class ForeignKeyRow
{
    private final String name, type, defaultText, label, alias, comment, format, source, defaultValue, target;
    private final int precision;
    private final Object extra;

    public ForeignKeyRow(String name, String type, String defaultText, String label, String alias, String comment,
                         String format, String source, String defaultValue, String target, int precision, Object extra)
    {
        this.name = name;
        this.type = type;
        this.defaultText = defaultText;
        this.label = label;
        this.alias = alias;
        this.comment = comment;
        this.format = format;
        this.source = source;
        this.defaultValue = defaultValue;
        this.target = target;
        this.precision = precision;
        this.extra = extra;
    }

    public String getName() { return name; }
    public String getType() { return type; }
    public String getDefault() { return defaultText; }
    public String getLabel() { return label; }
    public String getAlias() { return alias; }
    public String getComment() { return comment; }
    public String getFormat() { return format; }
    public String getSource() { return source; }
    public String getDefaultValue() { return defaultValue; }
    public String getTarget() { return target; }
    public int getPrecision() { return precision; }
}
