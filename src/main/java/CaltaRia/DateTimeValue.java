/*
 * Holds an immutable LocalDateTime: every add method swaps in a shifted copy, and conversions to
 * epoch milliseconds and to ticks go through the system default zone. kind changes only how
 * toString prints, and parse accepts a date alone, a time to the minute, or seconds with optional
 * milliseconds.
 */
package CaltaRia;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalField;
import java.time.format.DateTimeFormatter;

/**
 * A date and time that can be moved by days and months. Months count from 1; days of the week
 * from 0, Sunday.
 */
class DateTimeValue implements TemporalAccessor
{
    private LocalDateTime value;
    /** What the value stands for: 0 a date and time, 2 a time of the day */
    private int kind;

    /** Now */
    public DateTimeValue()
    {
        value = LocalDateTime.now();
    }

    public DateTimeValue(int year, int month, int day, int hour, int minute, int second)
    {
        value = LocalDateTime.of(year, month, day, hour, minute, second);
    }

    /** With the fraction of a second in nanoseconds, as getFraction gives it */
    public DateTimeValue(int year, int month, int day, int hour, int minute, int second, long fraction)
    {
        value = LocalDateTime.of(year, month, day, hour, minute, second, (int) fraction);
    }

    /** The local date and time of milliseconds since 1970 UTC */
    public DateTimeValue(long millis)
    {
        // The result is local time in the machine's zone, so the same millis give different fields
        // on servers in different zones.
        value = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
    }

    public static DateTimeValue now()
    {
        return new DateTimeValue();
    }

    /** Milliseconds since 1970 UTC */
    public long getTime()
    {
        // This uses the same default zone as the millis constructor, so the two agree except
        // around zone transitions, where a local time is missing or repeated.
        return value.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** .NET ticks: 100 ns units since 0001-01-01 (OData's \/Date(ms)\/ is made from them) */
    public long getTicks()
    {
        // Adding the offset moves the origin from 1970 to year 1, and multiplying by 10000 turns
        // milliseconds into 100 ns units; any fraction below the millisecond is lost.
        return (getTime() + 62135596800000L) * 10000L;
    }

    public int getYear()
    {
        return value.getYear();
    }

    public int getMonth()
    {
        return value.getMonthValue();
    }

    public int getDay()
    {
        return value.getDayOfMonth();
    }

    public int getHour()
    {
        return value.getHour();
    }

    public int getMinute()
    {
        return value.getMinute();
    }

    public int getSecond()
    {
        return value.getSecond();
    }

    /** The fraction of a second in nanoseconds */
    public long getFraction()
    {
        return value.getNano();
    }

    /** Sets the fraction of a second from the digits after the point */
    public void setFraction(long fraction)
    {
        String digits = fraction <= 0 ? "0" : Long.toString(fraction);
        // The digits are padded to nine and cut, so 5 gives 500000000 ns (half a second) and 123
        // gives 123000000; zero or a negative value clears the fraction.
        value = value.withNano(Integer.parseInt((digits + "000000000").substring(0, 9)));
    }

    public void setKind(int kind)
    {
        this.kind = kind;
    }

    public int getDayOfWeek()
    {
        // DayOfWeek numbers the days from Monday 1 to Sunday 7; the remainder turns Sunday into 0
        // and leaves Monday at 1.
        return value.getDayOfWeek().getValue() % 7;
    }

    public void addDays(int days)
    {
        value = value.plusDays(days);
    }

    public void addMonths(int months)
    {
        value = value.plusMonths(months);
    }

    public void addYears(int years)
    {
        value = value.plusYears(years);
    }

    public void addHours(int hours)
    {
        value = value.plusHours(hours);
    }

    public void addMinutes(int minutes)
    {
        value = value.plusMinutes(minutes);
    }

    public void addSeconds(long seconds)
    {
        value = value.plusSeconds(seconds);
    }

    public void addMilliseconds(long millis)
    {
        value = value.plusNanos(millis * 1000000);
    }

    /** yyyy-MM-dd HH:mm:ss with the fraction, or HH:mm:ss for a time of the day */
    @Override
    public String toString()
    {
        // LocalDateTime prints 08:30 with no seconds field when the seconds and the fraction are
        // both zero, so :00 is appended to keep the seconds field fixed.
        String text = value.toString().replace('T', ' ');
        if (value.getSecond() == 0 && value.getNano() == 0)
            text += ":00";
        // For kind 2 the date and the space are cut off, leaving only the time.
        return kind == 2 ? text.substring(text.indexOf(' ') + 1) : text;
    }

    @Override
    public boolean isSupported(TemporalField field)
    {
        return value.isSupported(field);
    }

    @Override
    public long getLong(TemporalField field)
    {
        return value.getLong(field);
    }

    /** A date, or a date and time, as yyyy-MM-dd[ HH:mm[:ss]] or with a T */
    public static DateTimeValue parse(String text)
    {
        DateTimeValue parsed = new DateTimeValue();
        String s = text.trim().replace('T', ' ');
        // A text of ten characters or less is a date alone and gets midnight appended. Up to 16
        // characters then parses to the minute, and longer text parses to the second with up to
        // three fraction digits.
        s = s.length() <= 10 ? s + " 00:00" : s;
        parsed.value = LocalDateTime.parse(s, DateTimeFormatter.ofPattern(s.length() <= 16 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd HH:mm:ss[.SSS]"));
        return parsed;
    }

    public String format(String pattern)
    {
        return DateTimeFormatter.ofPattern(pattern).format(value);
    }
}
