/*
 * Passes the age limit in seconds to the inherited start method and returns the same window, so
 * the call can be chained.
 */
package CaltaRia;

/**
 * The idle deadline of a RealTimeUpload: a growing local file is followed until it has not grown
 * for the age limit.
 */
class TransferWindow extends DateFormatter
{
	public TransferWindow withAgeLimit(int seconds)
	{
		start(seconds);
		return this;
	}
}
