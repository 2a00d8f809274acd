/*
 * Adapts the JDK CRC-32 to ChecksumCalculator; getValue keeps only the low 32 bits, so sums above
 * 0x7FFFFFFF come out negative.
 */
package CaltaRia;

/**
 * CRC-32 as a ChecksumCalculator.
 */
class Crc32Checksum implements ChecksumCalculator
{
	private final Crc32 crc = new Crc32();

	@Override
	public void update(byte[] data, int offset, int length)
	{
		crc.update(data, offset, length);
	}

	@Override
	public int getValue()
	{
		return (int) crc.getValue();
	}
}
