/*
 * Implements the DATEADD script function, which takes a date-part name, an interval and a date and
 * returns that date shifted by the interval in the given unit. Date-part names are resolved
 * case-insensitively through a static alias table to unit codes. A switch then maps each code to
 * the matching DateTimeValue add method. A null interval or date yields null, while unknown,
 * microsecond and nanosecond parts raise errors.
 */
package CaltaRia;

import java.util.Hashtable;

public class DateAddFunction extends AbstractFunction 
{
    private static final int[] paramTypes = new int[] 
    {
        -99,
        -99,
        93
    };
    private static final int YEAR = 0;
    private static final int QUARTER = 1;
    private static final int MONTH = 2;
    private static final int DAY_OF_YEAR = 3;
    private static final int DAY = 4;
    private static final int WEEK = 5;
    private static final int WEEKDAY = 6;
    private static final int HOUR = 7;
    private static final int MINUTE = 8;
    private static final int SECOND = 9;
    private static final int MILLISECOND = 10;
    private static final int MICROSECOND = 11;
    private static final int NANOSECOND = 12;
    /**
     * Maps each lowercase alias to a unit code. Some short forms are easy to misread: y means day
     * of year, m means month and n means minute. Weekday is reachable only as weekday or dw.
     */
    private static Hashtable datePartCodes;
    
    static 
    {
        DateAddFunction.datePartCodes = new Hashtable();
        DateAddFunction.datePartCodes.put("year", DateAddFunction.YEAR);
        DateAddFunction.datePartCodes.put("yy", DateAddFunction.YEAR);
        DateAddFunction.datePartCodes.put("yyyy", DateAddFunction.YEAR);
        DateAddFunction.datePartCodes.put("quarter", DateAddFunction.QUARTER);
        DateAddFunction.datePartCodes.put("qq", DateAddFunction.QUARTER);
        DateAddFunction.datePartCodes.put("q", DateAddFunction.QUARTER);
        DateAddFunction.datePartCodes.put("month", DateAddFunction.MONTH);
        DateAddFunction.datePartCodes.put("mm", DateAddFunction.MONTH);
        DateAddFunction.datePartCodes.put("m", DateAddFunction.MONTH);
        DateAddFunction.datePartCodes.put("dayofyear", DateAddFunction.DAY_OF_YEAR);
        DateAddFunction.datePartCodes.put("dy", DateAddFunction.DAY_OF_YEAR);
        DateAddFunction.datePartCodes.put("y", DateAddFunction.DAY_OF_YEAR);
        DateAddFunction.datePartCodes.put("day", DateAddFunction.DAY);
        DateAddFunction.datePartCodes.put("dd", DateAddFunction.DAY);
        DateAddFunction.datePartCodes.put("d", DateAddFunction.DAY);
        DateAddFunction.datePartCodes.put("week", DateAddFunction.WEEK);
        DateAddFunction.datePartCodes.put("wk", DateAddFunction.WEEK);
        DateAddFunction.datePartCodes.put("ww", DateAddFunction.WEEK);
        DateAddFunction.datePartCodes.put("weekday", DateAddFunction.WEEKDAY);
        DateAddFunction.datePartCodes.put("dw", DateAddFunction.WEEKDAY);
        DateAddFunction.datePartCodes.put("hour", DateAddFunction.HOUR);
        DateAddFunction.datePartCodes.put("hh", DateAddFunction.HOUR);
        DateAddFunction.datePartCodes.put("minute", DateAddFunction.MINUTE);
        DateAddFunction.datePartCodes.put("mi", DateAddFunction.MINUTE);
        DateAddFunction.datePartCodes.put("n", DateAddFunction.MINUTE);
        DateAddFunction.datePartCodes.put("second", DateAddFunction.SECOND);
        DateAddFunction.datePartCodes.put("ss", DateAddFunction.SECOND);
        DateAddFunction.datePartCodes.put("s", DateAddFunction.SECOND);
        DateAddFunction.datePartCodes.put("millisecond", DateAddFunction.MILLISECOND);
        DateAddFunction.datePartCodes.put("ms", DateAddFunction.MILLISECOND);
        DateAddFunction.datePartCodes.put("microsecond", DateAddFunction.MICROSECOND);
        DateAddFunction.datePartCodes.put("mcs", DateAddFunction.MICROSECOND);
        DateAddFunction.datePartCodes.put("nanosecond", DateAddFunction.NANOSECOND);
        DateAddFunction.datePartCodes.put("ns", DateAddFunction.NANOSECOND);
    }
    
    public DateAddFunction() 
    {
        super("DATEADD", 93, 3, 3);
    }
    
    @Override
    public int[] getParameterTypes() 
    {
        return DateAddFunction.paramTypes;
    }
    
    @Override
    public Object evaluate(final EvalContext context, final Object[] args) throws Exception 
    {
        // Arguments are checked before any value is read.
        this.checkArguments(args);
        // Null tests run before the date part is validated, so DATEADD(null, 1, null) returns null
        // rather than raising the invalid-first-parameter error.
        if ((this.isNull(args[1])) || (this.isNull(args[2]))) {
            return null;
        }
        final long interval = ValueConverter.toLong(args[1], 0L);
        DateTimeValue dateTime;
        if (args[2] instanceof DateTimeValue) {
            // A new DateTimeValue is built from the argument's time, so the adds below work on a
            // separate object that becomes the result.
            dateTime = new DateTimeValue(((DateTimeValue)args[2]).getTime());
        }
        else {
            dateTime = ValueConverter.toDateTime(args[2], (DateTimeValue)null);
        }
        if (this.isNull(args[0])) {
            throw ErrorFactory.create("Function", ErrorFactory.message("The first parameter of function [{0}] is invalid, please make sure the first parameter is quoted."), new Object[] { this.getName() });
        }
        // Lowercasing lets MM and mm match the same table entry.
        final String datePartStr = ValueConverter.toText(args[0], "").toLowerCase();
        // A name missing from the table keeps -1, which falls through to the default branch.
        int datePart = -1;
        if (DateAddFunction.datePartCodes.containsKey(datePartStr)) {
            datePart = (int) DateAddFunction.datePartCodes.get(datePartStr);
        }
        switch (datePart) {
            case YEAR: {
                dateTime.addYears((int) interval);
                break;
            }
            case QUARTER: {
                // Quarters become months: an interval of 2 adds 6 months.
                dateTime.addMonths((int) interval * 3);
                break;
            }
            case MONTH: {
                dateTime.addMonths((int) interval);
                break;
            }
            // Day of year and day both add whole days.
            case DAY_OF_YEAR: 
            case DAY: {
                dateTime.addDays((int) interval);
                break;
            }
            case WEEK: {
                // Weeks become days: an interval of -1 moves back 7 days.
                dateTime.addDays((int) interval * 7);
                break;
            }
            case WEEKDAY: {
                // Weekday adds plain calendar days, the same as day.
                dateTime.addDays((int) interval);
                break;
            }
            case HOUR: {
                dateTime.addHours((int) interval);
                break;
            }
            case MINUTE: {
                dateTime.addMinutes((int) interval);
                break;
            }
            case SECOND: {
                // Seconds and milliseconds take the full long interval. The other units cast it to
                // int first.
                dateTime.addSeconds(interval);
                break;
            }
            case MILLISECOND: {
                dateTime.addMilliseconds(interval);
                break;
            }
            case MICROSECOND: {
                // Microsecond and nanosecond are recognised names but are rejected with their own
                // messages, not the invalid-part message.
                throw ErrorFactory.create("Function", ErrorFactory.message("Microsecond is not yet supported."), new Object[0]);
            }
            case NANOSECOND: {
                throw ErrorFactory.create("Function", ErrorFactory.message("Nanosecond is not yet supported."), new Object[0]);
            }
            default: {
                throw ErrorFactory.create("Function", ErrorFactory.formatMessage("Invalid date part string [{0}],", new Object[] { datePartStr }), new Object[0]);
            }
        }
        return dateTime;
    }
}
