/*
 * Subclasses implement parse for their sections and writeTo for encoding; complete becomes true
 * only through parseTrailer.
 */
package CaltaRia;

/**
 * A constructed DER message of the given type (its tag), decoded as bytes arrive: read reads
 * the header, then parse its sections, which calls parseTrailer once they are complete.
 */
abstract class ProtocolMessage
{
	protected int type;
	public boolean complete;

	public int read(byte[] buf, int index)
	{
		int[] header = BinaryValue.readHeader(buf, index);
		// With no full header yet, the index comes back unchanged and nothing is consumed;
		// otherwise parsing starts at the third value that readHeader returns.
		return header == null ? index : parse(buf, header[2]);
	}

	protected abstract int parse(byte[] buf, int index);

	protected int parseTrailer(byte[] buf, int index)
	{
		complete = true;
		return index;
	}

	protected int peekByte(byte[] buf, int index)
	{
		// Returns the byte as an unsigned value from 0 to 255, without advancing.
		return buf[index] & 0xff;
	}

	public abstract void writeTo(PacketWriter buf) throws ExceptionFormatter;
}
