/*
 * Message carrying two ints, status and flags, plus an optional trailing payload. toBytes writes
 * them in that order as the body, and fromBytes reads them back after the base class has parsed
 * the frame.
 */
package CaltaRia;

class ChannelStatusMessage extends SshMessage {
	private int status = 0;
	private int flags = 0;
	private byte[] payload = null;

	public void setStatus(int s) {
		status = s;
	}

	public void setFlags(int f) {
		flags = f;
	}

	public void setPayload(byte[] pl) {
		payload = pl;
	}

	public int getStatus() {
		return status;
	}

	public int getFlags() {
		return flags;
	}

	public byte[] getPayload() {
		return payload;
	}

	@Override
	public byte[] toBytes()
	{
		PacketBuffer buffer = new PacketBuffer();
		buffer.writeInt(status);
		buffer.writeInt(flags);
		if (payload != null) {
			buffer.writeBytes(payload);
		}
		// Type and body are set on each serialization, just before the base class frames them, so
		// setters called earlier take effect.
		setMessageType(7);
		setBody(buffer.toByteArray());
		return super.toBytes();
	}

	@Override
	public void fromBytes(byte[] data)
	{
		super.fromBytes(data);
		PacketBuffer buffer = new PacketBuffer(getBody());
		status = buffer.readInt();
		flags = buffer.readInt();
		// When nothing follows the two ints, payload keeps its current value (null on a new
		// object).
		if (buffer.remaining() > 0)
			payload = buffer.readRemaining();
	}
}
