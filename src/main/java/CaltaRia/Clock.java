/*
 * Formats the current time with the offset of the system default zone, as ISO_OFFSET_DATE_TIME.
 */
package CaltaRia;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The time now as an ISO 8601 timestamp, for the access log.
 */
public class Clock
{
	public static String nowIsoTimestamp()
	{
		return OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	}
}
