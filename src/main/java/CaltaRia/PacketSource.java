/*
 * A single-method source that yields a response's packets one after another.
 */
package CaltaRia;

import java.io.IOException;

/**
 * Hands out the packets of a response in order.
 */
interface PacketSource
{
    Packet nextPacket() throws IOException;
}
