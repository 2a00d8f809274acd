/*
 * Owns the bytes of one received packet. After release, getData returns null, so readers must be
 * done with the bytes before it is called.
 */
package CaltaRia;

/**
 * One TDS packet as received: the 8-byte header followed by its payload.
 */
class Packet
{
    private byte[] data;

    public Packet(byte[] data)
    {
        this.data = data;
    }

    public byte[] getData()
    {
        return data;
    }

    /** Drops the packet's bytes once nothing points into them. */
    public void release()
    {
        data = null;
    }
}
