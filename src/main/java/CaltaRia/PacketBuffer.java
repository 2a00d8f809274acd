/*
 * Adds only readRemaining to ByteInput; it reads every byte not yet consumed.
 */
package CaltaRia;

/**
 * The SSH wire buffer under the name the message classes use.
 */
class PacketBuffer extends ByteInput
{
	public PacketBuffer()
	{
	}

	public PacketBuffer(byte[] data)
	{
		super(data);
	}

	public byte[] readRemaining()
	{
		return readBytes(remaining());
	}
}
