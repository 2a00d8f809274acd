/*
 * Matches an unqualified call with no arguments against the three date functions by name, and
 * returns the function that matches.
 */
package CaltaRia;

/**
 * Finds the date range a call names: YESTERDAY(), LAST_WEEK() or LAST_QUARTER().
 */
final class DateFunctionResolver
{
    /**
     * @return the range of a call of one of the functions without arguments, else null
     */
    public static DateFunction resolve(FunctionCall call, ConnectionSettings settings)
    {
        if (call.getQualifier() != null || !call.getArguments().isEmpty())
            return null;
        // One FunctionContext is shared by the three candidates built for this call, and none of
        // them is reused across calls.
        FunctionContext context = new FunctionContext();
        DateFunction[] functions = { new YesterdayFunction(context), new LastWeekFunction(context), new LastQuarterRange(context) };
        for (DateFunction function : functions)
        {
            if (Platform.namesEqual(function.getName(), call.getName()))
                return function;
        }
        return null;
    }
}
