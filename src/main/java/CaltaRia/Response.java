/*
 * A Packet built from the joined message bytes; it adds nothing to Packet.
 */
package CaltaRia;

/**
 * A whole message from the server: the data of its packets, their headers taken off.
 */
class Response extends Packet
{
    public Response(byte[] data)
    {
        super(data);
    }
}
