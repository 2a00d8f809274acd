/*
 * Sends one typed message through the session, then reassembles the reply packet by packet into a
 * single Response.
 */
package CaltaRia;

import java.io.ByteArrayOutputStream;

/**
 * Sends a login's messages over the session's socket and reads each whole answer.
 */
class Channel
{
    private final SynapseSession session;
    private TlsHandshake handshake;

    public Channel(SynapseSession session)
    {
        this.session = session;
    }

    public Response send(byte[] data, short type) throws Exception
    {
        session.send(type, data);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        byte[] packet;
        do
        {
            packet = session.nextPacket().getData();
            // Skips the 8-byte header of each packet, and the loop stops once the status byte
            // carries the end-of-message bit 0x01.
            message.write(packet, 8, packet.length - 8);
        }
        while ((packet[1] & 0x01) == 0);
        return new Response(message.toByteArray());
    }

    public void setHandshake(TlsHandshake handshake)
    {
        this.handshake = handshake;
    }
}
