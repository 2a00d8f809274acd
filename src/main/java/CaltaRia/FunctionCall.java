/*
 * Represents a call node of a parsed query: a name, an optional qualifier, argument expressions,
 * an optional DISTINCT or ALL and an alias. It counts as an aggregate when it has no qualifier and
 * its upper-cased name is in AGGREGATES, and as scalar otherwise. Its arguments are its only
 * children in the tree. clone copies them deeply but shares the qualifier.
 */
package CaltaRia;

import java.util.Arrays;
import java.util.List;

/**
 * A call of a function. ODBC escapes keep their "fn " prefix ({fn UCASE(x)} is named "fn UCASE");
 * operators (+, -, NOT ...), CASE and CAST are calls too.
 */
class FunctionCall extends NamedNode implements ExprNode
{
    /**
     * Names are stored in upper case; isAggregate upper-cases the call's name before the lookup.
     */
    private static final List<String> AGGREGATES = Arrays.asList("COUNT", "COUNT_BIG", "SUM", "AVG", "MIN", "MAX",
        "STDEV", "STDEVP", "VAR", "VARP", "STRING_AGG", "GROUPING");

    private final TableReference qualifier;
    private final NodeList<Expression> arguments;
    /** DISTINCT or ALL before the arguments, or null */
    private final String modifiers;
    /**
     * Not final, because the alias constructor and clone set it after delegating.
     */
    private String alias;

    public FunctionCall(String name, TableReference qualifier, NodeList<Expression> arguments, String modifiers)
    {
        super(name);
        this.qualifier = qualifier;
        this.arguments = arguments;
        this.modifiers = modifiers;
    }

    public FunctionCall(String name, NodeList<Expression> arguments)
    {
        this(name, null, arguments, null);
    }

    /**
     * The alias is set after delegation, since the main constructor has no alias parameter;
     * qualifier and modifiers stay null.
     */
    public FunctionCall(String name, String alias, NodeList<Expression> arguments)
    {
        this(name, null, arguments, null);
        this.alias = alias;
    }

    @Override
    public String getFunctionName()
    {
        return name;
    }

    @Override
    public TableReference getQualifier()
    {
        return qualifier;
    }

    /** A call is a node of the plan of its query, with its arguments under it */
    public Expression getSource()
    {
        // The call is its own source expression.
        return this;
    }

    public NodeList<Expression> getArguments()
    {
        return arguments;
    }

    public String getModifiers()
    {
        return modifiers;
    }

    @Override
    public String getAlias()
    {
        return alias;
    }

    /** Whether the function works on one row's values, that is, is no aggregate */
    public boolean isScalarFunction()
    {
        // Operators, CASE, CAST and "fn" calls all count as scalar, because none of their names is
        // in the list.
        return !isAggregate();
    }

    public boolean isAggregate()
    {
        // Example: "count" is an aggregate. "SUM" with a qualifier is not. "fn COUNT" is not
        // either, because its name keeps the prefix.
        return qualifier == null && AGGREGATES.contains(name.toUpperCase());
    }

    @Override
    protected Object[] getChildren()
    {
        // Only the arguments are children; the qualifier and modifiers are not walked.
        return arguments.toArray();
    }

    @Override
    public Object clone()
    {
        NodeList<Expression> copy = new NodeList<Expression>();
        // Null arguments stay null; the others are cloned, so changes to the copy leave the
        // original's arguments untouched.
        for (Expression argument : arguments)
            copy.add(argument == null ? null : (Expression) argument.clone());
        // The qualifier is passed on as the same reference, not copied.
        FunctionCall clone = new FunctionCall(name, qualifier, copy, modifiers);
        clone.alias = alias;
        return clone;
    }
}
