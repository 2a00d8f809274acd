/*
 * Gives the SQL functions of a query one shared date-time pattern, "yyyy-MM-dd HH:mm:ss", for
 * reading literals.
 */
package CaltaRia;

import java.time.format.DateTimeFormatter;

/**
 * What the SQL functions of a query are evaluated with: the format of date-time literals.
 */
class FunctionContext
{
    /**
     * DateTimeFormatter is immutable and thread-safe, so one static instance serves every context.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public DateTimeFormatter getDateFormatter()
    {
        return DATE_FORMAT;
    }
}
