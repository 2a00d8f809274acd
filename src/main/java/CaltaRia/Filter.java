/*
 * Sets the contract of a codec filter: filter converts bytes in place and reports how many it
 * finished, reset starts over, a header can be set and a trailer read.
 */
package CaltaRia;

/**
 * A codec filter that converts a buffer in place, in either direction.
 */
interface Filter
{
	void reset();

	/**
	 * Converts the first length bytes of buffer and returns how many were done; the rest must be
	 * passed again with the next data.
	 */
	int filter(byte[] buffer, int length, boolean encode);

	byte[] getTrailer();

	void setHeader(byte[] header);
}
