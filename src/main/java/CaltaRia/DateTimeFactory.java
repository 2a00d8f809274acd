/*
 * Converts date and time parts into java.sql values.
 */
package CaltaRia;

import java.sql.Time;
import java.time.LocalTime;

/**
 * Builds the JDBC values of date and time parts.
 */
class DateTimeFactory
{
    /** A TIME of the day; the fraction, as DateTimeValue keeps it, is kept to the millisecond */
    public static Time createTime(int hour, int minute, int second, long fraction)
    {
        // The fraction is in nanoseconds, and integer division drops anything below the
        // millisecond, so 123456789 adds 123 ms to the local time of day.
        return new Time(Time.valueOf(LocalTime.of(hour, minute, second)).getTime() + fraction / 1000000);
    }
}
