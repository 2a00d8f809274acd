/*
 * Base of the SQL functions. It stores the name, the result type and an inclusive range of
 * argument counts. checkArguments enforces that range and is also reached under three other names.
 * evaluate hands off to evaluate2, which throws "not supported" unless a subclass overrides one of
 * the two.
 */
package CaltaRia;

/**
 * A scalar function of the driver's own SQL evaluation: its SQL name, the java.sql.Types code of
 * its result and how many arguments it takes.
 */
abstract class AbstractFunction implements UserFunction
{
    protected final ValueConverter converter = new ValueConverter();
    private final String name;
    private final int resultType;
    private final int minArgs;
    /**
     * minArgs and maxArgs are both inclusive bounds.
     */
    private final int maxArgs;

    public AbstractFunction(String name, int resultType, int minArgs, int maxArgs)
    {
        this.name = name;
        this.resultType = resultType;
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
    }

    public String getName()
    {
        return name;
    }

    public int getResultType()
    {
        return resultType;
    }

    /** The most arguments the function takes */
    public int getArgCount()
    {
        return maxArgs;
    }

    /** The java.sql.Types codes the arguments are read as, or null when any value will do */
    public int[] getParameterTypes()
    {
        return null;
    }

    public Object evaluate(EvalContext context, Object[] args) throws Exception
    {
        // A subclass can override evaluate2 and keep this forwarding.
        return evaluate2(context, args);
    }

    public Object evaluate2(EvalContext context, Object[] args) throws Exception
    {
        throw ErrorFactory.create("Function", "The function [{0}] is not supported.", new Object[] { name });
    }

    public void checkArguments(Object[] args) throws ExecException
    {
        // A null array counts as zero arguments.
        int count = args == null ? 0 : args.length;
        // Example: with minArgs 1, maxArgs 2 and three arguments the message reads "The function
        // [X] takes 1 to 2 arguments, not 3."; with equal bounds the {2} slot is not used.
        if (count < minArgs || count > maxArgs)
            throw ErrorFactory.create("Function", minArgs == maxArgs ? "The function [{0}] takes {1} arguments, not {3}." : "The function [{0}] takes {1} to {2} arguments, not {3}.",
                new Object[] { name, String.valueOf(minArgs), String.valueOf(maxArgs), String.valueOf(count) });
    }

    public void validateArguments(Object[] args) throws ExecException { checkArguments(args); }
    public void validateParams(Object[] args) throws ExecException { checkArguments(args); }
    public void validateArgs(Object[] args) throws ExecException { checkArguments(args); }

    public boolean isNull(Object value)
    {
        return value == null;
    }

    /** NaN and infinity, which SQL has no value for, are null */
    public Object toResult(double value)
    {
        // Example: 1.0/0.0 and 0.0/0.0 both give null; 2.5 comes back boxed.
        return Double.isNaN(value) || Double.isInfinite(value) ? null : Double.valueOf(value);
    }

    public boolean getBooleanSetting(Settings settings, SettingKey key, boolean defaultValue)
    {
        Object value = settings == null ? null : settings.getValue(key);
        // A null settings object or a missing key gives defaultValue; otherwise the value's string
        // form goes to Platform.toBoolean, with defaultValue as its fallback.
        return value == null ? defaultValue : Platform.toBoolean(value.toString(), defaultValue);
    }
}
