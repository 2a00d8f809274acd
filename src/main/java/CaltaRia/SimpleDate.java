/*
 * Wraps a GregorianCalendar in the default time zone and exposes it with 1-based months.
 * Constructors subtract one from the month and getMonth adds it back. A date comes from the
 * current time, from explicit fields, or from a strict parse against a given pattern, and is
 * rendered through SimpleDateFormat patterns.
 */
package CaltaRia;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class SimpleDate {
	private GregorianCalendar calendar = null;
	
	public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String DATE_FORMAT = "yyyy-MM-dd";
	private static final String DEFAULT_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	public SimpleDate()
	{
		this.calendar = new java.util.GregorianCalendar();
	}
	
	public SimpleDate(int year, int month, int day)
	{
		// Fields not passed are zero, so dates built here report 0 from getHours, getMinutes,
		// getSeconds and getMilliseconds.
		calendar = new java.util.GregorianCalendar(year, month - 1, day);
	}
	
	public SimpleDate(int year, int month, int day, int hours, int minutes, int seconds)
	{
		calendar = new java.util.GregorianCalendar(year, month - 1, day, hours, minutes, seconds);
	}
	
	public static SimpleDate parse(String dateValue) throws FeedException
	{
		// Always throws; parseWithFormat is the parsing path that returns a date.
		throw new FeedException("parse", "TODO: Doesn't implementation in Java version.");
	}
	
	public static SimpleDate parseWithFormat(String dateValue, String formatValue) throws Exception
	{
		// A null or empty pattern is rejected before any parsing is tried.
		if(formatValue == null || formatValue.length() <= 0)
			throw new Exception("Error parsing Date value with no format.");
		Date dateObj = null;
		try
		{
			java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(formatValue);
			// Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
			// them into the next year.
			format.setLenient(false);
			dateObj = format.parse(dateValue);
		}
		catch(Exception exc)
		{
			throw new Exception("Error parsing Date value [" + dateValue + "].");
		}
		// Date counts years from 1900 and months from 0
		return new SimpleDate(dateObj.getYear() + 1900, dateObj.getMonth() + 1, dateObj.getDate(),
				              dateObj.getHours(), dateObj.getMinutes(), dateObj.getSeconds());
	}
	
	public static SimpleDate now()
	{
		return new SimpleDate();
	}
	
	public String toDateTimeString()
	{
		return format(DATETIME_FORMAT);
	}
	
	public String toDateString()
	{
		return format(DATE_FORMAT);
	}
	
	public int getYear()
	{
		return calendar.get(GregorianCalendar.YEAR);
	}
	
	public int getMonth()
	{
		return calendar.get(GregorianCalendar.MONTH) + 1;
	}
	
	public int getDay()
	{
		return calendar.get(GregorianCalendar.DAY_OF_MONTH);
	}
	
	public int getHours()
	{
		return calendar.get(GregorianCalendar.HOUR_OF_DAY);
	}
	
	public int getMinutes()
	{
		return calendar.get(GregorianCalendar.MINUTE);
	}
	
	public int getSeconds()
	{
		return calendar.get(GregorianCalendar.SECOND);
	}
	
	public int getMilliseconds()
	{
		return calendar.get(GregorianCalendar.MILLISECOND);
	}
	
	public String format(String formatString)
	{
		// A null or empty pattern falls back to the date-time pattern, and a new formatter is
		// built on each call.
		if(formatString == null || formatString.length() <= 0)
			formatString = DEFAULT_DATETIME_FORMAT;
		
		return new SimpleDateFormat(formatString).format(this.calendar.getTime());
	}
}
