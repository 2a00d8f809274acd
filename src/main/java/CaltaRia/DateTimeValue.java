package CaltaRia;

import java.time.LocalDateTime;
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

    /** Now */
    public DateTimeValue()
    {
        value = LocalDateTime.now();
    }

    public DateTimeValue(int year, int month, int day, int hour, int minute, int second)
    {
        value = LocalDateTime.of(year, month, day, hour, minute, second);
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

    public int getDayOfWeek()
    {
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
        s = s.length() <= 10 ? s + " 00:00" : s;
        parsed.value = LocalDateTime.parse(s, DateTimeFormatter.ofPattern(s.length() <= 16 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd HH:mm:ss[.SSS]"));
        return parsed;
    }

    public String format(String pattern)
    {
        return DateTimeFormatter.ofPattern(pattern).format(value);
    }
}
