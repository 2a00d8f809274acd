/*
 * Serializes a message type and its body into one byte array and reads them back.
 */
package CaltaRia;

/**
 * A typed message: one byte of message type, then the body.
 */
abstract class SshMessage
{
	private int messageType;
	private byte[] body = Buffers.EMPTY;

	public void setMessageType(int messageType)
	{
		this.messageType = messageType;
	}

	public int getMessageType()
	{
		return messageType;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}

	public byte[] getBody()
	{
		return body;
	}

	public byte[] toBytes()
	{
		PacketBuffer buffer = new PacketBuffer();
		buffer.writeInt8(messageType);
		buffer.writeBytes(body);
		return buffer.toByteArray();
	}

	public void fromBytes(byte[] data)
	{
		PacketBuffer buffer = new PacketBuffer(data);
		// Masked to unsigned, so a type byte of 0xC8 reads as 200, not -56; toBytes writes it back
		// as the low eight bits.
		messageType = buffer.readByte() & 0xff;
		body = buffer.readRemaining();
	}
}
