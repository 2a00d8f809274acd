package CaltaRia;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A UTC time: from an ISO date ("" is the epoch), moved by seconds, formatted by pattern.
 */
class DateFormatter
{
	private long millis;

	public DateFormatter(String iso)
	{
		millis = iso == null || iso.length() == 0 ? 0L : java.time.Instant.parse(iso).toEpochMilli();
	}

	public DateFormatter withSeconds(int seconds)
	{
		millis += seconds * 1000L;
		return this;
	}

	public String format(String pattern)
	{
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}
}
