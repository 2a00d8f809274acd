/*
 * Represents an HTTP/2 frame and converts it to and from bytes. encodeFrame writes the 9-byte
 * header from the type, flags and stream id fields and the payload length, then the payload.
 * decodeFrame reads a header back from a byte array, overwrites all four fields and rejects a
 * frame whose declared length runs past the data it was given.
 */
package CaltaRia;

/**
 * An HTTP/2 frame (RFC 9113 section 4.1): a 9-byte header of payload length (24 bits), type,
 * flags and stream id (31 bits), then the payload.
 */
abstract class Http2Frame
{
	private int type;
	private int flags;
	private int streamId;
	private byte[] payload = new byte[0];

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setStreamId(int streamId)
	{
		this.streamId = streamId;
	}

	public byte[] getPayload()
	{
		return payload;
	}

	public void setPayload(byte[] payload)
	{
		this.payload = payload;
	}

	/**
	 * The payload length.
	 */
	public int getLength()
	{
		return payload.length;
	}

	public byte[] encodeFrame()
	{
		ByteStream out = new ByteStream();
		int length = payload.length;
		// The three shifts write the low 24 bits of the length in big-endian order, so a 300-byte
		// payload gives 0x00, 0x01, 0x2C.
		out.write(new byte[] { (byte) (length >>> 16), (byte) (length >>> 8), (byte) length, (byte) type, (byte) flags });
		// The mask clears the top bit of the stream id, which is reserved in the header.
		out.writeInt(streamId & 0x7fffffff);
		out.write(payload);
		return out.toByteArray();
	}

	public void decodeFrame(byte[] data)
	{
		ByteStream in = new ByteStream(data);
		int length = (in.readByte() & 0xff) << 16 | (in.readByte() & 0xff) << 8 | (in.readByte() & 0xff);
		type = in.readByte() & 0xff;
		flags = in.readByte() & 0xff;
		streamId = in.readInt() & 0x7fffffff;
		// After the 9 header bytes, data.length - 9 bytes remain, so a 20-byte array that declares
		// length 16 throws here instead of reading past the end.
		if (length > data.length - 9)
			throw new BaseException(1, "FRAME_SIZE_ERROR: Received frame is shorter than its length");
		payload = in.readBytes(length);
	}
}
