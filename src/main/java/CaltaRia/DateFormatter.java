/*
 * Holds one instant in milliseconds and changes it in place, so calls can be chained: withSeconds
 * and add shift it, start resets it from now, and remaining measures against it. getYear and
 * format always read it in UTC.
 */
package CaltaRia;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A UTC time: now, or from an ISO date ("" is the epoch), moved by seconds or milliseconds,
 * formatted by pattern. Started, it is also a deadline that many seconds from now.
 */
class DateFormatter
{
	private long millis;

	public DateFormatter()
	{
		millis = now();
	}

	public DateFormatter(String iso)
	{
		// A space is turned into T, so a date, a space and a time still parse; Instant.parse needs
		// the text to end in a zone such as Z.
		millis = iso == null || iso.length() == 0 ? 0L : java.time.Instant.parse(iso.replace(' ', 'T')).toEpochMilli();
	}

	public static long now()
	{
		return System.currentTimeMillis();
	}

	public DateFormatter withSeconds(int seconds)
	{
		// Multiplying by 1000L works in long, so a large count of seconds does not overflow int.
		millis += seconds * 1000L;
		return this;
	}

	public DateFormatter add(long milliseconds)
	{
		millis += milliseconds;
		return this;
	}

	public DateFormatter start(int seconds)
	{
		millis = now() + seconds * 1000L;
		return this;
	}

	// milliseconds from time to the deadline
	public long remaining(long time)
	{
		return millis - time;
	}

	public int getYear()
	{
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(millis);
		return calendar.get(Calendar.YEAR);
	}

	public String format(String pattern)
	{
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}
}
