/*
 * Feed bytes through update in any number of calls, then read getValue.
 */
package CaltaRia;

/**
 * A running checksum of 32 bits.
 */
interface ChecksumCalculator
{
	void update(byte[] data, int offset, int length);

	int getValue();
}
