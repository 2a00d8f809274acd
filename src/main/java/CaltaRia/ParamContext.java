/*
 * Collects a statement's parameters as its SQL is built. Each add names its parameter from the
 * current list size, so markers come out as p1, p2 and so on in call order, and the SQL text must
 * be assembled in that same order.
 */
package CaltaRia;

import java.sql.Types;

/**
 * The values a statement's SQL takes as parameters, named p1, p2 ... in turn, with their markers
 * written in the dialect's parameter format.
 */
class ParamContext
{
    private final FormatSpec format;
    private final ParameterList parameters = new ParameterList();

    public ParamContext(FormatSpec format)
    {
        this.format = format;
    }

    /** Adds the value as the next parameter and gives its marker */
    public String add(Value value)
    {
        ValueType type = value.getType();
        // Only NUMBER, BOOLEAN, DATETIME and NSTRING get their own JDBC type; every other value
        // type goes as VARCHAR, with the value sent as its SQL text.
        int sqlType = type == ValueType.NUMBER ? Types.DECIMAL : type == ValueType.BOOLEAN ? Types.BIT
            : type == ValueType.DATETIME ? Types.TIMESTAMP : type == ValueType.NSTRING ? Types.NVARCHAR : Types.VARCHAR;
        Parameter parameter = new Parameter("p" + (parameters.size() + 1), value.toSqlText(), Parameter.IN, sqlType);
        parameters.add(parameter);
        return format.parameter(parameter.getName());
    }

    public ParameterList getParameters()
    {
        return parameters;
    }
}
